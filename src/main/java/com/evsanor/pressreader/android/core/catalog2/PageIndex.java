/*
 * Immutable wrapper holding a single int page index, read through getIndex.
 */
package com.evsanor.pressreader.android.core.catalog2;

public final class PageIndex {
    private final int index;

    public PageIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
