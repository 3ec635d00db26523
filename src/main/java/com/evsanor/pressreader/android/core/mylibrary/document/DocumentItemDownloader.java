package com.evsanor.pressreader.android.core.mylibrary.document;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;

public class DocumentItemDownloader extends MyLibraryItemDownloader {
    /**
     * Arguments in constructor order: buffer size 128, cache off, one enqueue retry, timeout 60.
     * The same task object is reused on every start().
     */
    private MyLibraryItemDownloader.ItemDownloader queueTask = new DocumentDownloadTask(this, 128, false, 1, 60);
    final DocumentLibraryItem document;

    public DocumentItemDownloader(DocumentLibraryItem document, TaskExecutor taskExecutor) {
        super(document, taskExecutor);
        this.document = document;
    }

    @Override
    public void start() {
        Logger.info("MyLibraryDocumentItemDownloader","start " + document);
        if (document.isProcessing()) return;
        // Read before the mobile data hold: the first read starts the service config's load, so a
        // held download finds it once the user confirms.
        ServiceConfig config = ServiceConfig.getInstance().getValue();
        // Skips the download when it is not explicitly allowed and mobile data would be used.
        if (!document.isMobileAllowed() && NetworkMonitor.shouldUseMobileData()) return;
        if (config == null) {
            Logger.warn("MyLibraryDocumentItemDownloader","smartFlowConfig is null");
            return;
        }
        synchronized (downloaders) {
            // The thumbnail and mastheads are fetched only while flag bit 4 is clear.
            if ((getFlags() & 4) == 0) {
                downloadThumbnail();
                loadMastheadInfo();
            }
            String url = (ServiceConfig.getInstance().getValue()).getDownloadUrl();
            // URLs accumulate on the shared task, one per start() call, e.g. download URL + first
            // content id.
            queueTask.urls.add(String.format("%s%s", url, document.getFirstContentId()));
            // While bit 0x80 is clear the task is queued, at most once; once it is set the task is
            // cancelled.
            if ((getFlags() & 0x80) == 0) {
                if (!downloaders.contains(queueTask)) {
                    downloaders.add(queueTask);
                }
            } else {
                cancelDownloader(queueTask);
            }
            // Every queued downloader is started while the downloaders lock is held.
            for(ItemDownloader downloader: downloaders) {
                downloader.start();
            }
        }
    }
}
