/*
 * A BookService with no books: listing and searching give empty results, while calls that act on a
 * book fail with an error Single.
 */
package com.evsanor.pressreader.android.core.books

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.books.model.BookContentAvailability
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult
import com.evsanor.pressreader.android.core.catalog.books.model.BookPurchaseProduct
import com.evsanor.pressreader.android.core.catalog.books.model.BookRenewLicense
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import io.reactivex.Single

class NoOpBookCatalog : BookService {
    private var bookList: List<Book> = emptyList()
    /**
     * Neither field is ever reassigned, so the getters always return an empty list and
     * Resource.Empty.
     */
    private var pagedResult: Resource<BookPagedResult> = Resource.Empty()

    override fun getBooks(): List<Book> = bookList
    override fun getBookResult(): Resource<BookPagedResult> = pagedResult
    /**
     * The completion callback is never invoked, so a caller waiting on it gets no page.
     */
    override fun requestPage(page: Int, loadCompletion: (result: Resource<BookPagedResult>) -> Unit) { }
    override fun reload() { }
    override fun clear() { }
    /**
     * Fails at subscription with a plain Exception, as do purchase, info, license and renewal.
     */
    override fun fetchBook(book: Book): Single<Book> = Single.error(Exception("Not supported."))
    override fun getBooksByFilter(
        newspaperFilter: NewspaperFilter,
        sort: String?,
        page: Int
    ): Single<BookPagedResult> = Single.just(BookPagedResult())

    override fun purchaseBook(bookPurchaseProduct: BookPurchaseProduct): Single<Unit> =
        Single.error(Exception("Not supported."))

    override fun getBookInfo(book: Book): Single<BookContentAvailability> =
        Single.error(Exception("Not supported."))

    override fun getLicense(book: Book, forceRefresh: Boolean): Single<License> =
        Single.error(Exception("Not supported."))

    override fun searchBooks(query: String, count: Int, continuationToken: String?): Single<BookPagedResult> = Single.just(BookPagedResult())
    override fun renewLicense(book: Book): Single<BookRenewLicense> = Single.error(Exception("Not supported."))

    /**
     * Always false, so paging stops and no library item counts as readable.
     */
    override fun hasMoreBooks(): Boolean = false
    override fun canReadBook(libraryItem: MyLibraryBookItem?): Boolean = false
}
