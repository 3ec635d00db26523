/*
 * Mutable holder that pairs a library item and its publication with display state: title, page
 * count, download and selection flags and error text. Only the id is fixed at construction.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class LibraryItemHolder {
    public final int id;
    public MyLibraryItem newspaper;
    public Publication publication;
    public boolean isDownloaded;
    public String title;
    public int pageCount;
    public boolean isSelected;
    public String errorMessage;

    public LibraryItemHolder(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
