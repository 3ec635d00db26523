package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Library items waiting for their download, in order. Items leave it by themselves, by row id or,
 * for books, which have no row of their own in the catalog, by cid.
 */
public class DownloadQueue {
    private final List<MyLibraryItem> items = new ArrayList<>();

    public synchronized void remove(MyLibraryItem item) {
        items.remove(item);
    }

    public synchronized void removeById(long rowId) {
        Iterator<MyLibraryItem> it = items.iterator();
        while (it.hasNext()) {
            if (it.next().getRowId() == rowId) {
                it.remove();
            }
        }
    }

    public synchronized void removeByCid(String cid) {
        Iterator<MyLibraryItem> it = items.iterator();
        while (it.hasNext()) {
            MyLibraryItem next = it.next();
            if (cid != null && cid.equals(next.getCid())) {
                it.remove();
            }
        }
    }
}
