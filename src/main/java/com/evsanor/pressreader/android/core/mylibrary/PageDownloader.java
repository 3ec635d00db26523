/*
 * Part downloader that targets the item's pages directory and keeps all base behaviour. The owner
 * queues it only while bit 0x10 is clear and URLs exist.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

class PageDownloader extends MyLibraryItemDownloader.ItemDownloader {
    private final MyLibraryItemDownloader owner;

    PageDownloader(MyLibraryItemDownloader owner, int flag, boolean b, int i, int length) {
        owner.super(flag, b, i, length);
        this.owner = owner;
    }

    @Override
    protected File getTargetFile() {
        return owner.item.getPagesDir();
    }
}
