package com.evsanor.pressreader.android.core.utils

import com.evsanor.pressreader.android.core.DataStorageHelper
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
     * Moves the app's stored data into the storage folder under newPath: each entry is copied and
     * then deleted from the old place. Runs on the io scheduler.
     */
    @JvmStatic
    fun migrateTo(newPath: String): Completable = Completable.fromAction {
        val source = DataStorageHelper.getStorageDirectory(false)
        val target = File(newPath, DataStorageHelper.storageDirName)
        if (source.canonicalPath != target.canonicalPath && source.exists()) {
            source.copyRecursively(target, overwrite = true)
            FileHelper.delete(source)
        }
    }.subscribeOn(Schedulers.io())
}
