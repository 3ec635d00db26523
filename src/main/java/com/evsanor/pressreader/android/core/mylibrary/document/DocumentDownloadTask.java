/*
 * A download task bound to a DocumentItemDownloader. It writes into the document's getPdfFile2
 * target, and its afterDownload hook deletes the document's stored PDF ranges.
 */
package com.evsanor.pressreader.android.core.mylibrary.document;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;

import java.io.File;

class DocumentDownloadTask extends MyLibraryItemDownloader.ItemDownloader {

    final DocumentItemDownloader downloader;

    DocumentDownloadTask(DocumentItemDownloader downloader, int bufferSize, boolean useCache, int enqueRetries, int downloadTimeout) {
        // ItemDownloader is an inner class, so the enclosing instance must be given; here it is
        // the downloader passed in.
        downloader.super(bufferSize, useCache, enqueRetries, downloadTimeout);
        this.downloader = downloader;
    }

    @Override
    protected File getTargetFile() {
        return downloader.document.getPdfFile2();
    }

    @Override
    protected void afterDownload() {
        downloader.document.deletePdfRanges();
    }
}
