/*
 * Part downloader for the item's layout file. After a verified download, its hook makes the owner
 * set bit 0x400 and index the issue for search in the background.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

class SearchDownloader extends MyLibraryItemDownloader.ItemDownloader {
    private final MyLibraryItemDownloader owner;

    SearchDownloader(MyLibraryItemDownloader owner, int flag, boolean b, int i, int length) {
        owner.super(flag, b, i, length);
        this.owner = owner;
    }

    @Override
    protected File getTargetFile() {
        return owner.item.getLayoutFile();
    }

    @Override
    protected void afterDownload() {
        owner.startSearch();
    }
}
