/*
 * Part downloader for the item's PDF file. After a verified success, its hook deletes the item's
 * stored PDF ranges and then asks the owner to render the cached first-page images.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

class FirstPageDownloader extends MyLibraryItemDownloader.ItemDownloader {
    private final MyLibraryItemDownloader owner;

    FirstPageDownloader(MyLibraryItemDownloader owner, int flag, boolean b, int i, int length) {
        owner.super(flag, b, i, length);
        this.owner = owner;
    }

    @Override
    protected File getTargetFile() {
        return owner.item.getPdfFile();
    }

    @Override
    protected void afterDownload() {
        owner.item.deletePdfRanges();
        owner.generateFirstPage();
    }
}
