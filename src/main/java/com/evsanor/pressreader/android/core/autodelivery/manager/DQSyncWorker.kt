/*
 * When automatic delivery is on, syncs the library, starts downloads for its items in issue-date
 * order, then polls until none is still downloading. Each item gets a controller from
 * createDownloadListener. Its start callback calls startDownload, which installs a progress
 * listener for notifications and events. Its stop callback removes the item from the download
 * queue and restores a ServiceItemDownloadController.
 */
package com.evsanor.pressreader.android.core.autodelivery.manager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evsanor.pressreader.android.core.downloading.DownloadNotifier
import com.evsanor.pressreader.android.core.downloading.DownloadQueue
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.ItemDownloadController

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.ServiceItemDownloadController
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.mylibrary.IssueDateComparator
import java.util.Collections

class DQSyncWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    private val downloadQueue = DownloadQueue()
    private val downloadController = DownloadNotifier()

    private fun createDownloadListener(context: Context, item: MyLibraryItem): ItemDownloadController {

        return object : ItemDownloadController(item) {
            override fun onStartDownload() {
                Logger.log("getMyLibraryDownloadingViaWorker","startDownloadingProcess")
                startDownload(context, item)
            }

            override fun onStopDownload() {
                Logger.log("getMyLibraryDownloadingViaWorker","stopDownloadingProcess")
                if (isDownloadAllowed(item)) {
                    item.notifyDownload()
                }
                // Library items are queued by cid, other items by row id.
                when (item) {
                    is MyLibraryBookItem -> downloadQueue.removeByCid(item.cid)
                    else -> downloadQueue.removeById(item.rowId)
                }
                item.downloadController = ServiceItemDownloadController(item)
                downloadController.updateProgressNotification(context, null)
            }
        }
    }

    private fun isAutoDownloadEnabled(): Boolean {
        return AppContainer.peekInstance().userProvider.isAutoDelivery
    }

    private fun isNetworkAllowed(): Boolean {
        // True unless the user restricts data to Wi-Fi and Wi-Fi is not connected: with Wi-Fi-only
        // on and only mobile data this gives false, and with it off this gives true either way.
        return !AppContainer.peekInstance().userProvider.isDataAccessWifi || NetworkMonitor.isWifiConnected()
    }

    private fun isDownloadAllowed(item: MyLibraryItem): Boolean {
        return (!NetworkMonitor.isNetworkConnected() || !isNetworkAllowed()) && !item.isDownloading() && (item).canDownloadNow(false)
    }

    private fun startDownload(context: Context, item: MyLibraryItem) {
        // The listener runs on each progress update, so the notification refresh, the ready check
        // and the download event can all fire many times.
        item.setProgressListener { progress ->
            downloadController.updateProgressNotification(context, null)

            if (item.isReady()) {
                downloadController.showIssueReady(context, item)
            }

            if (item.isDownloading()) {
                RxBus.getInstance().post(MyLibraryEvents.ItemDownloadEvent())
                AppContainer.peekInstance().getPermissionsAdapter().trackDownload(item)
            }
        }

        // If a local directory is set but the folder is missing, the item is removed from the
        // queue by cid or row id and a reading-changed notification is sent; otherwise the whole
        // item is removed.
        if (item.getLocalDir() != null && !item.getDirectory(true).exists()) {
            if (isDownloadAllowed(item)) {
                item.notifyDownload()
            }

            when (item) {
                is MyLibraryBookItem -> downloadQueue.removeByCid(item.cid)
                else -> downloadQueue.removeById(item.rowId)
            }

            item.notifyReadingChanged()
        } else {
            downloadQueue.remove(item)
        }
    }

    override fun doWork(): Result {
        if (isAutoDownloadEnabled()) {
            AppContainer.peekInstance().library.syncAll(true, true)

            val items = AppContainer.peekInstance().library.getItemsCopy()
            // The IssueDateComparator order sets the order in which downloads are started.
            Collections.sort(items, IssueDateComparator())

            for (item in items) {
                if (item != null && !item.isDownloading()) {
                    // With Wi-Fi-only data and no Wi-Fi, only items kept offline go on; the rest
                    // get a reading-changed notification and are skipped.
                    if (!isNetworkAllowed() && !item.isKeepOffline()) {
                        item.notifyReadingChanged()
                        continue
                    }
                    item.downloadController = createDownloadListener(applicationContext, item)

                    if (item.canDownloadNow(true)) {
                        item.notifyFavoritesChanged()
                    } else {
                        item.notifyLoad(true)
                    }
                }
            }

            // The flag starts true, so the loop body runs at least once and sleeps at least one
            // second even when nothing is downloading.
            var isAllDone = true

            // Keep the worker alive while any item still has a pending download
            while (isAllDone) {
                // The flag is recomputed each second and stays true while some item is both
                // downloading and allowed to download now.
                isAllDone = items.any { it.isDownloading() && it.canDownloadNow(false) }
                Thread.sleep(1000)
            }
        }
        // Success is reported whether or not downloads finished, and also when auto delivery is
        // off.
        return Result.success()
    }
}
