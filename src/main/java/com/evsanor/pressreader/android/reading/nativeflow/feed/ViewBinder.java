/*
 * Sets a CategoryFeed's coverResolver field directly to the given PageSizer.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

public final class ViewBinder {
    public static void injectPageSizer(CategoryFeed categoryFeed, PageSizer coverResolver) {
        categoryFeed.coverResolver = coverResolver;
    }
}
