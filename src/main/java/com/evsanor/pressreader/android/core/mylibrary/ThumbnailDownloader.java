/*
 * Part downloader for the item's zoom directory. The owner queues it only on devices without PDF
 * support, in place of the first-page downloader.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

class ThumbnailDownloader extends MyLibraryItemDownloader.ItemDownloader {
    private final MyLibraryItemDownloader owner;

    ThumbnailDownloader(MyLibraryItemDownloader owner, int flag, boolean b, int i, int length) {
        owner.super(flag, b, i, length);
        this.owner = owner;
    }

    @Override
    protected File getTargetFile() {
        return owner.item.getZoomsDir();
    }
}
