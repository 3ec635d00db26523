/*
 * Static helpers that write a book service and an open-book helper straight into a
 * SearchResultsArticlesAdapter's fields, so both dependencies are set from outside after the
 * adapter exists.
 */
package com.evsanor.pressreader.android.publications.adapter;

import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;

public final class SearchResultsArticlesAdapterBinder {

    public static void setDataSource(SearchResultsArticlesAdapter adapter, BookService booksRepository) {
        adapter.booksRepository = booksRepository;
    }

    public static void setLibrary(SearchResultsArticlesAdapter adapter, OpenBookHelper library) {
        adapter.openBookHelper = library;
    }
}
