/*
 * Adapts a NewspaperView to MyLibraryGroupHolder. A state refresh updates the view's progress
 * unless it is finishing. The library group is built from the view's issue on first request, then
 * cached until replaced through setMylibraryGroup.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.mylibrary.LibraryGroup;
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder;

class ThumbnailCallback implements MyLibraryGroupHolder {

    final NewspaperView view;

    private LibraryGroup myLibraryGroupItem;

    ThumbnailCallback(NewspaperView view) {
        this.view = view;
    }

    @Override
    public void refreshState() {
        if (view.isFinishing()) {
            return;
        }
        view.updateProgress();
    }

    @Override
    public LibraryGroup getMyLibraryGroupItem() {
        // Stays null while the view has no issue; a later call tries again.
        if (myLibraryGroupItem == null && view.issue != null) {
            myLibraryGroupItem = new LibraryGroup(view.issue);
        }
        return myLibraryGroupItem;
    }

    @Override
    public void setMylibraryGroup(LibraryGroup item) {
        myLibraryGroupItem = item;
    }
}
