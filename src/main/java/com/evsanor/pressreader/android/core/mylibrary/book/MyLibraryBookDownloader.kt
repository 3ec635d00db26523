/*
 * Downloads a book through one reusable job: start refills the job's URLs from the item's
 * activation hosts, adds or cancels it in the shared downloaders list by bit 0x80 of flags, then
 * starts every listed downloader, all under a lock on that list. When the job finishes it posts
 * BookDownloadComplete.
 */
package com.evsanor.pressreader.android.core.mylibrary.book

import com.evsanor.pressreader.android.core.TaskExecutor
import com.evsanor.pressreader.android.core.events.BookDownloadComplete
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader
import com.evsanor.pressreader.android.eventbus.RxBus

class MyLibraryBookDownloader(item: MyLibraryItem, threadPool: TaskExecutor) : MyLibraryItemDownloader(item, threadPool) {

    private val job = BookDownloadJob()

    override fun start() {
        synchronized(downloaders) {
            // Clearing first keeps repeated starts from piling up duplicate hosts.
            job.urls.clear()
            item.activationHosts.forEach { downloadUrl -> job.urls.add(downloadUrl) }

            // With bit 0x80 clear the job is queued once. Otherwise it is cancelled.
            if ((flags and 0x80) == 0) {
                // The contains check stops the same job being queued twice across calls.
                if (!downloaders.contains(job)) {
                    downloaders.add(job)
                }
            } else {
                cancelDownloader(job)
            }
            // Starts every downloader in the shared list, not only this job.
            downloaders.forEach { it.start() }
        }
    }

    internal inner class BookDownloadJob : MyLibraryItemDownloader.ItemDownloader(128, true, 10, 60) {

        /**
         * The cast throws if the item is not a MyLibraryBookItem.
         */
        override fun getTargetFile() = (item as MyLibraryBookItem).file

        override fun afterDownload() = RxBus.getInstance().post(BookDownloadComplete(item))
    }
}
