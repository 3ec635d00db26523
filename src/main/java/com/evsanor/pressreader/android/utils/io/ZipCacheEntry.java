package com.evsanor.pressreader.android.utils.io;

import java.io.File;

/**
 * Remembers a zip file that opened cleanly, by its size and modification time, so it need not be
 * opened again while it stays unchanged.
 */
public final class ZipCacheEntry {

    private final long length;
    private final long lastModified;

    public ZipCacheEntry(File file) {
        this.length = file.length();
        this.lastModified = file.lastModified();
    }

    public boolean matches(File file) {
        return file.length() == length && file.lastModified() == lastModified;
    }
}
