package com.evsanor.pressreader.android.core.mylibrary.book

import com.evsanor.pressreader.android.core.TaskExecutor
import com.evsanor.pressreader.android.core.events.BookDownloadComplete
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader
import com.evsanor.pressreader.android.eventbus.RxBus

class MyLibraryBookDownloader(item: MyLibraryItem, threadPool: TaskExecutor) : MyLibraryItemDownloader(item, threadPool) {

    /**
     * There is one job per downloader, so the `contains` check below prevents queuing it twice.
     */
    private val job = BookDownloadJob()

    override fun startDownloading() {
        synchronized(mDownloadJobs) {
            // URLs are refilled on every call, so license URLs that have changed replace the old
            // ones.
            job.urls.clear()
            mItem.licenseUrls.forEach { downloadUrl -> job.urls.add(downloadUrl) }

            // With bit 0x80 clear the job is queued once. Otherwise it runs directly.
            if ((flags and 0x80) == 0) {
                if (!mDownloadJobs.contains(job)) {
                    mDownloadJobs.add(job)
                }
            } else {
                runJob(job)
            }
            // This starts every queued job, not only this item's.
            mDownloadJobs.forEach { it.start() }
        }
    }

    internal inner class BookDownloadJob : MyLibraryItemDownloader.ItemDownloader(128, true, 10, 60) {

        override fun getFile() = (mItem as MyLibraryBookItem).file

        override fun onComplete() = RxBus.getInstance().post(BookDownloadComplete(mItem))
    }
}
