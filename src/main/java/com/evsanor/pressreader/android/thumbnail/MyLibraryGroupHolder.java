/*
 * Contract for a view that holds a LibraryGroup and redraws from it.
 */
package com.evsanor.pressreader.android.thumbnail;

import com.evsanor.pressreader.android.mylibrary.LibraryGroup;

public interface MyLibraryGroupHolder {

    void setMylibraryGroup(LibraryGroup myLibraryGroupItem);

    LibraryGroup getMyLibraryGroupItem();

    void refreshState();
}
