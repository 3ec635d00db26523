package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

/**
 * One library entry as shown by a thumbnail or an issue page: the library copy of an issue, which
 * may be null when the issue is not in the library.
 */
public class LibraryGroup {
    public final MyLibraryItem item;

    public LibraryGroup(MyLibraryItem item) {
        this.item = item;
    }
}
