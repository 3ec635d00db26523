package com.evsanor.pressreader.android.core.utils

import com.evsanor.pressreader.android.core.DataStorageHelper
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.util.FileHelper
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File

object FileCleaner {

    /**
     * Deletes what temporary downloads and index extractions left in the "temp" folder.
     */
    @JvmStatic
    fun clean() {
        DataStorageHelper.getSubDirectory("temp").listFiles()?.forEach { FileHelper.delete(it) }
    }

    /**
     * Moves each library issue's files to where the issue now resolves under the new storage root
     * (newRoot, or the default storage when null; the caller saves it as the selected dir first):
     * the files are copied and then deleted from the old place. Runs on the io scheduler.
     */
    @JvmStatic
    fun migrateTo(newRoot: File?): Completable = Completable.fromAction {
        for (item in AppContainer.peekInstance().library.itemsCopy) {
            val source = item.getDirectory(false)
            item.updateLocalDir()
            val target = item.getDirectory(true)
            if (source.exists() && source.canonicalPath != target.canonicalPath) {
                source.copyRecursively(target, overwrite = true)
                FileHelper.delete(source)
            }
        }
    }.subscribeOn(Schedulers.io())
}
