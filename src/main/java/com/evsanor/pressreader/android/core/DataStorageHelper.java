/*
 * Resolves where the app keeps its data and cache on device storage, and tracks whether external
 * storage can be read or written. init must run first: it stores the application context that most
 * methods use, registers a receiver for media mount changes and sets the storage directory name.
 * Each mount broadcast recomputes the two static flags and passes them to every registered
 * StorageStateListener. Cleanup helpers delete stale cache files, whole cache directories, or an
 * old data folder on the shared TaskExecutor.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kotlin.io.FilesKt;

public class DataStorageHelper {
    private static Context appContext;
    private static boolean externalReadable;
    private static boolean externalWritable;
    public static String storageDirName;
    private static BroadcastReceiver mediaReceiver;
    /**
     * These are matched exactly against Build.MODEL; on these devices internal data goes under the
     * system root's media folder instead of the app files directory.
     */
    private static final String[] unsupportedModels =
            new String[]{"NookColor", "NOOKColor", "LogicPD Zoom2"};
    private static final List<StorageStateListener> listeners = new LinkedList<StorageStateListener>();

    static {
        externalReadable = false;
        externalWritable = false;
    }

    static void onMediaChanged() {
        updateStorageState();
    }

    /**
     * Returns the same listener so the caller can keep it for removeListener.
     */
    public static StorageStateListener addListener(StorageStateListener listener) {
        listeners.add(listener);
        return listener;
    }

    /**
     * Walks directories recursively; only regular files are deleted, so folders that end up empty
     * are kept.
     */
    private static void deleteStaleFiles(File inDir) {
        if (inDir != null && inDir.exists()) {
            if (inDir.isFile()) {
                deleteIfStale(inDir);
            } else {
                File[] files = inDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteStaleFiles(file);
                        } else {
                            deleteIfStale(file);
                        }
                    }
                }
            }
        }
    }

    public static void cleanupOldStorageDir(final long delay) {
        // Runs off the caller's thread; the optional delay sleeps inside the task, and an
        // interrupt during that sleep abandons the deletion.
        TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("DataStorageHelper cleanupOldStorageDir") {

            @Override
            public void run() {
                File extdataDir = Environment.getExternalStorageDirectory();
                if (extdataDir != null) {
                    // Looks for a folder named storageDirName directly under the external storage
                    // root, so init must have set storageDirName first.
                    File oldStorage = new File(extdataDir, storageDirName);
                    if (oldStorage.exists()) {
                        if (delay > 0) {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }

                        StreamUtils.deleteRecursively(oldStorage);
                    }
                }
            }

        });
    }

    public static void clearCache() {
        // deleteRecursively removes the cache directories themselves along with their contents.
        FilesKt.deleteRecursively(appContext.getCacheDir());
        if (appContext.getExternalCacheDir() != null) {
            FilesKt.deleteRecursively(appContext.getExternalCacheDir());
        }
    }

    public static void cleanupCacheDir() {
        deleteStaleFiles(getCacheDirectory());
    }

    private static void deleteIfStale(File file) {
        // delete files that are older than one week
        if (file.isFile() && Math.abs(System.currentTimeMillis() - file.lastModified()) > 604800000L ) {
            file.delete();
        }
    }

    public static long getAvailableBytes(File path) {
        return getStorageBytes(false, path);
    }

    private static File getCacheDirectory() {
        try {
            // The external cache is used only when it exists; if it is absent or the call throws,
            // the internal cache directory is returned.
            File cacheDir = appContext.getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                return cacheDir;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return appContext.getCacheDir();
    }

    public static File getSubDirectory(String subDir) {
        if (TextUtils.isEmpty(subDir)) {
            return getCacheDirectory();
        }

        File cachedFile = new File(getCacheDirectory(), subDir);
        // The result of mkdirs is ignored, so the returned directory may not exist if creation
        // failed.
        cachedFile.mkdirs();
        return cachedFile;
    }

    public static File getDirectory(boolean forWriting) {
        File file = getStorageDirectory(forWriting);
        if (file != null) {
            // Directories are created only when writing; a reading caller may get back a path that
            // does not exist.
            if (forWriting && !file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }

    public static File getDefaultStorageFile() {
        return new File(getInternalDirectory(appContext), storageDirName);
    }

    public static File getInternalDirectory(Context context) {
        return isUnsupportedDevice() ? new File(Environment.getRootDirectory(), "media") : context.getFilesDir();
    }

    private static long getStorageBytes(boolean total, File path) {
        if (path.exists()) {
            long blockCount;
            long blockSize;
            try {
                StatFs stat = new StatFs(path.getPath());
                // The result is total or free blocks times block size; for example, 1000 available
                // blocks of 4096 bytes give 4096000 bytes. A missing path, or one that StatFs
                // rejects, reports 0.
                blockCount = total ? stat.getBlockCountLong() : stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            } catch (IllegalArgumentException ex) {
                // StatFs may reject the path
                return 0;
            }
            return blockCount * blockSize;
        }

        return 0;
    }

    public static File getStorageDirectory(boolean forWriting) {
        return resolveStorageDirectory(forWriting, true);
    }

    public static File resolveStorageDirectory(boolean forWriting, boolean checkForOldDir) {
        if (checkForOldDir) {
            // The caller's request for the old-folder check is honoured only when the user
            // provider also enables it.
            checkForOldDir = AppContainer.peekInstance().getUserProvider().isCheckOldDataDir();
        }

        File dirPath = null;

        // The external branch is taken when the flag for the requested mode is set, or whenever
        // the user has not chosen internal memory, whatever the mount state.
        if ((forWriting && externalWritable)
                || (!forWriting && externalReadable)
                || !AppContainer.peekInstance().getUserProvider().isUseInternalMemory()) {
            dirPath = Environment.getExternalStorageDirectory();

            // With the check on, the external root stays in use only if a storageDirName folder
            // already exists there; otherwise the app-specific external files directory is used.
            if (checkForOldDir) {
                File kitKatDir = new File(dirPath, storageDirName);
                if (!kitKatDir.exists()) {
                    dirPath = appContext.getExternalFilesDir(null);
                }
            } else {
                dirPath = appContext.getExternalFilesDir(null);
            }

            // getExternalFilesDir can return null, so the external storage root is the fallback.
            if (dirPath == null) {
                dirPath = Environment.getExternalStorageDirectory();
            }
        } else {
            dirPath = getInternalDirectory(appContext);
        }

        // Every branch ends with storageDirName appended to the chosen base directory.
        return new File(dirPath, storageDirName);
    }

    public static long getTotalBytes(File path) {
        return getStorageBytes(true, path);
    }

    public static void init(Context applicationContext) {
        appContext = applicationContext;
        // Registering the receiver already runs updateStorageState, so the flags are set before
        // init returns; storageDirName is assigned only afterwards.
        registerMediaReceiver(applicationContext);
        storageDirName = AppConfig.databaseName;
    }

    public static boolean isExternalReadable() {
        return externalReadable;
    }

    public static boolean isExternalWritable() {
        return externalWritable;
    }

    private static boolean isUnsupportedDevice() {
        return Arrays.asList(unsupportedModels).contains(Build.MODEL);
    }

    public static void removeListener(StorageStateListener listener) {
        listeners.remove(listener);
    }

    private static void registerMediaReceiver(Context applicationContext) {
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DataStorageHelper.onMediaChanged();
            }
        };
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        // Media broadcasts carry a file URI, so the filter needs the file scheme to match them.
        mediaFilter.addDataScheme("file");

        try {
            applicationContext.registerReceiver(mediaReceiver, mediaFilter);
        } catch (Exception e) {
            Logger.error("DataStorage", e);
        }

        // Computes the flags immediately, even if registration failed and was only logged.
        updateStorageState();
    }

    private static void updateStorageState() {
        String state = Environment.getExternalStorageState();
        // "mounted" allows both reading and writing, "mounted_ro" allows reading only, and any
        // other state clears both flags.
        if ("mounted".equals(state)) {
            externalWritable = true;
            externalReadable = true;
        } else if ("mounted_ro".equals(state)) {
            externalWritable = false;
            externalReadable = true;
        } else {
            externalWritable = false;
            externalReadable = false;
        }

        // Listeners are notified on every call, even when the flags did not change.
        for (StorageStateListener listener : listeners) {
            listener.onStorageStateChanged(externalReadable, externalWritable);
        }
    }

    public interface StorageStateListener {
        public void onStorageStateChanged(boolean canRead, boolean canWrite);
    }
}
