package com.evsanor.pressreader.android.core.downloading;

import android.content.Context;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.events.PageLoadRequest;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookDownloader;
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem;
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentItemDownloader;
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads of library items, in two forms.
 * <p>
 * Made with a Context, it is the app's download manager (AppContainer.getDownloadManager): it runs
 * one downloader per library item, keyed by the item's row id, and tells its listeners when an
 * item changes.
 * <p>
 * Made with URLs and a target file, it is one file download, run as a task on a TaskExecutor: it
 * fetches the first URL that answers into the target file, reporting the bytes as they come and
 * the result at the end. Hosts that failed are tried last until clearCache.
 */
public class DownloadManager extends TaskExecutor.CancellableTask {

    public interface Callback {
        void onResult(boolean ok, File file);
    }

    public interface ProgressListener {
        void onProgress(long bytesLoaded, long bytesTotal);
    }

    private static final Set<String> failedHosts = ConcurrentHashMap.newKeySet();

    // One file download
    private final int priority;
    private volatile List<String> urls;
    private final File target;
    private final MyLibraryItem item;
    private volatile Callback callback;
    private volatile ProgressListener progressListener;

    // The app's download manager
    private final TaskExecutor executor;
    private final Map<Long, MyLibraryItemDownloader> downloaders = new HashMap<>();
    private final List<DownloadTracker.Listener> listeners = new CopyOnWriteArrayList<>();

    public DownloadManager(Context context) {
        super("DownloadManager");
        this.priority = Thread.NORM_PRIORITY;
        this.target = null;
        this.item = null;
        this.executor = new TaskExecutor("DownloadManager");
        RxBus.getInstance().ofType(PageLoadRequest.class)
                .subscribe(event -> notifyChanged(event.publication.getRowId()),
                        throwable -> Logger.error("DownloadManager", throwable));
    }

    public DownloadManager(int priority, List<String> urls, File target, MyLibraryItem item) {
        super("DownloadManager " + target.getName());
        this.priority = priority;
        this.urls = new ArrayList<>(urls);
        this.target = target;
        this.item = item;
        this.executor = null;
    }

    public DownloadManager withUrls(List<String> urls) {
        this.urls = new ArrayList<>(urls);
        return this;
    }

    public DownloadManager withCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public DownloadManager withProgressCallback(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Forgets the hosts that failed, so every URL is tried in its own order again.
     */
    public static void clearCache() {
        failedHosts.clear();
    }

    /**
     * Starts the downloads of every library item that waits for one.
     */
    public static void refreshQueue() {
        DownloadManager manager = AppContainer.peekInstance().getDownloadManager();
        if (manager != null) {
            manager.refresh(-1L);
        }
    }

    @Override
    public void run() {
        if (isCancelled()) {
            return;
        }
        // Hosts that failed before go last.
        List<String> ordered = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String url : urls) {
            (failedHosts.contains(host(url)) ? failed : ordered).add(url);
        }
        ordered.addAll(failed);

        Thread thread = Thread.currentThread();
        int threadPriority = thread.getPriority();
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        boolean ok = false;
        try {
            for (String url : ordered) {
                if (isCancelled()) {
                    return;
                }
                ok = fetch(url);
                if (ok || isCancelled()) {
                    break;
                }
                failedHosts.add(host(url));
            }
        } finally {
            thread.setPriority(threadPriority);
        }
        Callback c = callback;
        if (!isCancelled() && c != null) {
            c.onResult(ok, target);
        }
    }

    private boolean fetch(String url) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long total = connection.getContentLength();
            long loaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    ProgressListener l = progressListener;
                    if (l != null) {
                        l.onProgress(loaded, total > 0 ? total : loaded);
                    }
                }
            }
            target.delete();
            return part.renameTo(target);
        } catch (Exception e) {
            Logger.error("DownloadManager", "Download for " + item + " failed from " + url, e);
            return false;
        } finally {
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String host(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Starts, or goes on with, the download of the library item with this row id.
     */
    public void startDownload(long rowId) {
        MyLibraryItem libraryItem = AppContainer.peekInstance().getLibrary().findById(rowId);
        if (libraryItem == null) {
            return;
        }
        MyLibraryItemDownloader downloader;
        synchronized (downloaders) {
            downloader = downloaders.get(rowId);
            if (downloader == null) {
                if (libraryItem instanceof DocumentLibraryItem) {
                    downloader = new DocumentItemDownloader((DocumentLibraryItem) libraryItem, executor);
                } else if (libraryItem instanceof MyLibraryBookItem) {
                    downloader = new MyLibraryBookDownloader(libraryItem, executor);
                } else {
                    downloader = new MyLibraryItemDownloader(libraryItem, executor);
                }
                downloaders.put(rowId, downloader);
            } else {
                downloader.setItem(libraryItem, false);
            }
        }
        downloader.start();
        notifyChanged(rowId);
    }

    /**
     * Stops the download of the library item with this row id; its finished parts stay.
     */
    public void stopDownload(long rowId) {
        MyLibraryItemDownloader downloader;
        synchronized (downloaders) {
            downloader = downloaders.remove(rowId);
        }
        if (downloader != null) {
            downloader.stop();
            notifyChanged(rowId);
        }
    }

    /**
     * The item leaves the manager: its download stops.
     */
    public void remove(MyLibraryItem libraryItem) {
        stopDownload(libraryItem.getRowId());
    }

    /**
     * Starts the downloads that wait: of the item with this row id, or of every library item for
     * -1. An item waits when it is not downloaded yet: one marked for download (bit 0x2) or queued
     * to be kept offline (bit 0x1000) goes on at once; any other (a newly delivered issue) is
     * requested through its download controller, which applies the Wi-Fi rule.
     */
    public void refresh(long rowId) {
        for (MyLibraryItem libraryItem : AppContainer.peekInstance().getLibrary().getItemsCopy()) {
            if (rowId != -1L && libraryItem.getRowId() != rowId) {
                continue;
            }
            if (libraryItem.isDownloaded()) {
                continue;
            }
            if ((libraryItem.getFlags() & (0x2 | 0x1000)) != 0) {
                startDownload(libraryItem.getRowId());
            } else if (!libraryItem.isProcessing()) {
                libraryItem.notifyLoad(false);
            }
        }
    }

    public void addListener(DownloadTracker.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadTracker.Listener listener) {
        listeners.remove(listener);
    }

    private void notifyChanged(long rowId) {
        for (DownloadTracker.Listener listener : listeners) {
            listener.onItemChanged(rowId);
        }
    }
}
