/*
 * Keeps a library item's download flags in step with its transfer: requesting, pinning offline,
 * resetting and stopping each rewrite the item's flag word, and subclasses do the real work in the
 * two abstract hooks. requestDownload calls onStartDownload unless its guard returns early, and
 * setKeepOffline ends by calling stopDownload.
 */
package com.evsanor.pressreader.android.core.mylibrary

import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.events.PageLoadRequest
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus

abstract class ItemDownloadController(private val item: MyLibraryItem) {
    fun requestDownload(force: Boolean) {
        // && binds tighter than ||, so force only bypasses isDownloading; in-progress or complete
        // items return even when force is true.
        if (item.isInProgress || item.isComplete || item.isDownloading && !force)
            return

        // Either branch still reaches onStartDownload; bit 0x2 set here is the one stopDownload
        // clears.
        if (item.isKeepOffline || NetworkMonitor.isWifiConnected() || AppContainer.peekInstance().account.currentService == null)
            item.flagState.set(item.flags or 0x2)
        else
            item.notifyReadingChanged()
        onStartDownload()
    }

    protected val libraryItem get() = item

    fun setKeepOffline(keep: Boolean) {
        if (keep)
            item.flagState.set(item.flags or 0x1000 or 0x100)
        else
            item.flagState.set((item.flags or 0x100) and 0x1000.inv())
        if (keep && item.hasPending()) {
            RxBus.getInstance().post(PageLoadRequest(item))
            item.setPending(false)
        }
        // Persisted before stopDownload, which writes the flags again unless the item is complete.
        MyLibraryItemDbAdapter.updateState(item.rowId, item.flags)

        stopDownload()
    }

    fun resetDownload(keep: Boolean) {
        // Clears both bits set by setKeepOffline, then forces a new request.
        item.flagState.set(item.flags and 0x1000.inv() and 0x100.inv())
        MyLibraryItemDbAdapter.updateState(item.rowId, item.flags)

        requestDownload(true)
    }

    fun stopDownload() {
        if (item.isComplete)
            return

        item.clearProgressListener()
        item.flagState.set(item.flags and 0x2.inv())
        MyLibraryItemDbAdapter.updateState(item.rowId, item.flags)
        onStopDownload()
    }

    abstract fun onStartDownload()

    abstract fun onStopDownload()

}
