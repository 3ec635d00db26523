/*
 * Adds to PublicationAdapter only a copy constructor, which carries an existing adapter's settings
 * into a NewspaperFilterAdapter.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.graphics.Point
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import io.reactivex.disposables.CompositeDisposable

open class NewspaperFilterAdapter(
    baseUrl: String,
    pageSize: Point,
    matchParentHeight: Boolean,
    subscription: CompositeDisposable,
    mode: NewspaperFilter.Mode,
    openBookHelper: OpenBookHelper? = null,
    bookService: BookService? = null
) : PublicationAdapter(
    baseUrl, pageSize, matchParentHeight, subscription, mode, openBookHelper, bookService
) {

    /**
     * Copies base URL, page size, height flag, subscription and mode from the given adapter and
     * passes its library as the open-book helper, leaving the book service null.
     */
    constructor(adapter: PublicationAdapter) : this(
        adapter.baseUrl,
        adapter.pageSize,
        adapter.matchParentHeight,
        adapter.subscription,
        adapter.mode,
        adapter.library,
        null
    )
}
