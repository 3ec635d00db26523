/*
 * Routes the controller's start and stop hooks to the app container's download manager, logging
 * each under a fixed tag; the manager is looked up on every call.
 */
package com.evsanor.pressreader.android.core.mylibrary

import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.di.AppContainer

class ServiceItemDownloadController(item: MyLibraryItem) : ItemDownloadController(item) {
    override fun onStartDownload() {
        Logger.log(TAG, "startDownloadingProcess")
        // The manager starts and stops a download by row id.
        AppContainer.peekInstance().downloadManager.startDownload(libraryItem.rowId)
    }

    override fun onStopDownload() {
        Logger.log(TAG, "stopDownloadingProcess")
        AppContainer.peekInstance().downloadManager.stopDownload(libraryItem.rowId)
    }

    companion object {
        /**
         * Tag used by both hook log messages.
         */
        private const val TAG = "MyLibraryItemDownloadingViaService"
    }
}
