package com.evsanor.pressreader.android.publications.view;

import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;

/**
 * Static helpers that assign a book service and an open-book helper directly to a BooksRowView's
 * fields, supplying both dependencies after the view is created.
 */
public final class BooksRowViewBinder {

    public static void setDataSource(BooksRowView rowView, BookService booksRepository) {
        rowView.booksRepository = booksRepository;
    }

    public static void setLibrary(BooksRowView rowView, OpenBookHelper openBookHelper) {
        rowView.openBookHelper = openBookHelper;
    }
}
