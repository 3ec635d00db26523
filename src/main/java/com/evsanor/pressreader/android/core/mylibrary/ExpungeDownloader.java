/*
 * Part downloader for the item's index file. Because requiresFile returns true, the zip check
 * after a successful download runs only when that file exists.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

class ExpungeDownloader extends MyLibraryItemDownloader.ItemDownloader {
    private final MyLibraryItemDownloader owner;

    ExpungeDownloader(MyLibraryItemDownloader owner, int flag, boolean b, int i, int length) {
        owner.super(flag, b, i, length);
        this.owner = owner;
    }

    @Override
    protected File getTargetFile() {
        return owner.item.getIndexFile();
    }

    @Override
    protected boolean requiresFile() {
        return true;
    }
}
