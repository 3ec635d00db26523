/*
 * Returns a new linked list holding, in input order, the items whose isDownloaded() is true; the
 * input list is not changed, and an empty input gives an empty result.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.LinkedList;
import java.util.List;

public class LibraryFilters {
    public static List<MyLibraryItem> filterDownloaded(List<MyLibraryItem> myLibraryList) {
        List<MyLibraryItem> downloadedList = new LinkedList<>();
        for (MyLibraryItem item : myLibraryList) {
            if (item.isDownloaded()) {
                downloadedList.add(item);
            }
        }
        return downloadedList;
    }
}
