/*
 * An Rx Function that takes a resolved link string, applies it to the held MyLibraryItem through
 * DirectLinkResolver.updateLibraryItem, and passes the same string on unchanged.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import io.reactivex.functions.Function;

public final class LibrarySyncFunction implements Function {
    public final MyLibraryItem library;

    public LibrarySyncFunction(MyLibraryItem library) {
        this.library = library;
    }

    @Override
    public final Object apply(Object link) {
        // The cast throws ClassCastException if the upstream emits anything other than a String.
        String url = (String) link;
        DirectLinkResolver.updateLibraryItem(library, url);
        return url;
    }
}
