/*
 * Part downloader that saves into the item's small-pages directory and keeps the base class's
 * request handling, zip check and completion flagging unchanged.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

class DocumentDownloader extends MyLibraryItemDownloader.ItemDownloader {
    private final MyLibraryItemDownloader owner;

    DocumentDownloader(MyLibraryItemDownloader owner, int flag, boolean b, int i, int length) {
        owner.super(flag, b, i, length);
        this.owner = owner;
    }

    @Override
    protected File getTargetFile() {
        return owner.item.getSmallPagesDir();
    }
}
