/*
 * Static helper that assigns an open-book helper directly to a PublicationsListView's field, from
 * outside the view.
 */
package com.evsanor.pressreader.android.publications.view;

import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;

public final class PublicationsListViewBinder {

    public static void setLibrary(PublicationsListView listView, OpenBookHelper helper) {
        listView.openBookHelper = helper;
    }
}
