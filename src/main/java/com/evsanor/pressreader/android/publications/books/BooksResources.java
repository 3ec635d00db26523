/*
 * Exposes a layout resource id as a constant assigned in a static initializer.
 */
package com.evsanor.pressreader.android.publications.books;

public final class BooksResources {

    public static final int layoutRes;

    static {
        layoutRes = 2131099716;
    }

}
