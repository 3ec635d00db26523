/*
 * Serves the book catalogue by combining remote search, licence and purchase calls with a local
 * page cache and some in-memory state. getBooksByFilter picks a fetcher from the filter type and
 * hands it to loadPage. loadPage first loads the active licensed books, then syncs the cache and
 * either serves the cached page or fetches and stores a fresh one. requestPage runs that for the
 * featured list and records the outcome in loadState, and clear resets it. hasMoreBooks caches a
 * blocking availability probe in availableState, reload fills the banner list by a blocking call,
 * and active books get added to My Library.
 */
package com.evsanor.pressreader.android.core.books

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.books.remote.BookAccessApi
import com.evsanor.pressreader.android.core.books.remote.BookSearchCache
import com.evsanor.pressreader.android.core.books.remote.BooksApiClient
import com.evsanor.pressreader.android.core.books.remote.LicenseApi
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication.PublicationType
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.createBooksFilter
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.books.model.BookContentAvailability
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult
import com.evsanor.pressreader.android.core.catalog.books.model.BookPurchaseProduct
import com.evsanor.pressreader.android.core.catalog.books.model.BookRenewLicense
import com.evsanor.pressreader.android.core.catalog.books.model.search.SearchFilter
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.core.utils.emptyString
import com.evsanor.pressreader.android.di.AppContainer

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

internal class DefaultBooksRepository constructor(
    private val booksRemoteDataSource: BooksApiClient,
    private val booksLocalDataSource: BookSearchCache,
    private val licenseRemoteDataSource: LicenseApi,
    private val purchaseRemoteDataSource: BookAccessApi
) : BookService {

    /**
     * Banner list written by reload and read by getBooks; clear empties it.
     */
    private var books: List<Book> = listOf()
    /**
     * Result of requestPage. Only the Empty state lets a new request start, so after loading,
     * loaded or error it stays put until clear or resetState.
     */
    private var loadState: Resource<BookPagedResult> = Resource.Empty()
    /**
     * Cache for hasMoreBooks. Only a Success is reused, so while it is Empty every call probes
     * again.
     */
    private var availableState: Resource<Boolean> = Resource.Empty()
    private val disposables = CompositeDisposable()

    /**
     * Stays null until getActiveBooks succeeds once, and that list is reused from then on. clear
     * does not reset it, and canReadBook checks against it.
     */
    private var activeBooks: List<Book>? = null

    fun setLoadState(state: Resource<BookPagedResult>) {
        loadState = state
    }

    fun setBooks(list: List<Book>) {
        books = list
    }

    /**
     * Returns both state holders to Empty so the next requestPage and hasMoreBooks calls start
     * fresh.
     */
    private fun resetState() {
        availableState = Resource.Empty()
        setLoadState(Resource.Empty())
    }

    override fun fetchBook(book: Book) = booksRemoteDataSource.fetchBook(book.cid)

    /**
     * Has the same shape as loadPage's fetcher parameter, so it can be passed as a function
     * reference.
     */
    private fun requestFeatured(
        offset: Int,
        continuationToken: String?,
        filter: NewspaperFilter
    ): Single<BookPagedResult> = requestBooks(offset, continuationToken, filter, listOf(SearchFilter.featured))

    private fun requestJustAdded(
        offset: Int,
        continuationToken: String?,
        filter: NewspaperFilter
    ): Single<BookPagedResult> =
        requestBooks(offset, continuationToken, filter, listOf(SearchFilter.justadded))

    private fun requestNewReleases(
        offset: Int,
        continuationToken: String?,
        filter: NewspaperFilter
    ): Single<BookPagedResult> =
        requestBooks(offset, continuationToken, filter, listOf(SearchFilter.newreleases))

    /**
     * Resolves each active licence to a book one at a time, in licence order. A failed lookup
     * becomes an empty Book(), so one bad licence does not fail the whole list. The first
     * successful list is kept and returned on later calls without another network call.
     */
    private fun getActiveBooks(): Single<List<Book>> {
        activeBooks?.let { return Single.just(it) }

        return purchaseRemoteDataSource.fetchActiveLicenses()
            .flatMapObservable { Observable.fromIterable(it) }
            .concatMapSingle { bookActiveSubscription ->
                booksRemoteDataSource.fetchBook(bookActiveSubscription.bookId)
                    .onErrorResumeNext { Single.just(Book()) }
            }
            .toList()
            .doOnSuccess { result ->
                activeBooks = result
                // Add the active books that are not in My Library yet
                result.forEach { book ->
                    val cid = book.cid
                    // Books with a null or blank cid are skipped, and so are books the library
                    // already holds, which prevents duplicate rows.
                    if (!cid.isNullOrBlank() && AppContainer.peekInstance().library.getByCid(cid).isEmpty()) {
                        // The item is inserted into the database first so it carries its row id
                        // when added to the in-memory library.
                        MyLibraryBookItem(book, null).let { item ->
                            item.setRowId(MyLibraryItemDbAdapter.insert(item))
                            AppContainer.peekInstance().library.addItem(item)
                        }
                    }
                }
            }
    }

    /**
     * A failure to load active books is swallowed and the page still loads. Active books are
     * loaded first only for their side effects of filling activeBooks and the library. An empty
     * cached page counts as a miss, so an empty remote result is fetched again next time.
     */
    private fun loadPage(
        offset: Int,
        continuationToken: String?,
        filter: NewspaperFilter,
        fetcher: (offset: Int, continuationToken: String?, filter: NewspaperFilter) -> Single<BookPagedResult>
    ): Single<BookPagedResult> = getActiveBooks()
        .onErrorResumeNext { Single.just(listOf()) }
        .flatMap {
            // The cache sync and read run inside fromCallable, so they happen on the subscribing
            // thread (io in requestPage) and not when the chain is built.
            Single.fromCallable {
                booksLocalDataSource.syncIfDue()
                booksLocalDataSource.loadPage(offset, continuationToken, filter)
            }
        }
        .flatMap { cachedResult ->
            // Serve the cached page when there is one, otherwise fetch it and cache it
            if (cachedResult.itemsOrEmpty.isNotEmpty()) Single.just(cachedResult)
            else fetcher(offset, continuationToken, filter)
                .doOnSuccess { result ->
                    booksLocalDataSource.savePage(offset, continuationToken, filter, result)
                }
        }

    /**
     * With a continuation token it continues the earlier search and ignores the filter. Without
     * one it turns the filter into search parameters, and each parameter stays null when the
     * filter lacks that value. For example, a category id of 12 gives listOf(12).
     */
    private fun requestBooks(
        offset: Int,
        continuationToken: String?,
        filter: NewspaperFilter,
        searchFilter: List<SearchFilter> = listOf()
    ): Single<BookPagedResult> =
        continuationToken?.let {
            booksRemoteDataSource.continueSearch(offset, continuationToken)
        } ?: run {

            //MAPPING filter to search filter
            val categories = filter.booksFilter?.let {
                it.categoryId?.let { categoryId -> listOf(categoryId.toInt()) }
            }

            val languages = filter.language?.let { language ->
                language.isoCode?.let { isoCode -> listOf(isoCode) }
            }

            // A contributor is sent only when both the id and the role are present; either one
            // alone gives null.
            val contributors = filter.booksFilter?.let {
                if (it.contributorId != null && it.contributorRole != null) listOf(
                    Pair(
                        it.contributorId,
                        it.contributorRole
                    )
                ) else null
            }
            val series = filter.booksFilter?.let {
                if (it.seriesId != null) listOf(it.seriesId.toInt()) else null
            }

            // The offset is passed as count, and the query is always empty here.
            booksRemoteDataSource.searchBooks(
                count = offset,
                query = String.emptyString,
                categories = categories,
                series = series,
                language = languages,
                contributor = contributors,
                filter = searchFilter
            )
        }

    override fun purchaseBook(bookPurchaseProduct: BookPurchaseProduct) =
        purchaseRemoteDataSource.checkout(bookPurchaseProduct)

    /**
     * disposables.clear cancels a running requestPage subscription, so its success or error
     * callback never runs. activeBooks is left as it is.
     */
    override fun clear() {
        setBooks(listOf())
        disposables.clear()
        resetState()
    }

    override fun getBooks(): List<Book> = books

    override fun getBookResult(): Resource<BookPagedResult> = loadState

    /**
     * Always asks for the FEATURED list, whatever offset is given.
     */
    override fun requestPage(offset: Int, loadCompletion: (Resource<BookPagedResult>) -> Unit) {
        if (getBookResult() is Resource.Empty) {
            // The state is set to loading before subscribing, so repeated calls while a load is
            // running do nothing.
            setLoadState(getBookResult().toLoading())

            disposables.add(
                getBooksByFilter(
                    filter = createBooksFilter(
                        booksFilter = NewspaperFilter.BooksFilter(type = NewspaperFilter.BooksFilter.BooksFilterType.FEATURED)
                    ),
                    continuationToken = null,
                    offset = offset
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // loadCompletion is called only on success. On error the state is just
                        // recorded and the caller gets no callback.
                        setLoadState(loadState.toLoaded(it))
                        loadCompletion.invoke(loadState)
                    }) {
                        setLoadState(loadState.toError(it.message ?: "", false))
                    }
            )
        }
    }

    /**
     * Synchronized so concurrent callers do not both probe. It blocks the calling thread on
     * blockingGet, so it must not run on the main thread.
     */
    @Synchronized
    override fun hasMoreBooks(): Boolean {
        // Used only in the debug log below.
        val movingIsValue =
            AppContainer.peekInstance().coreServices.catalogSettings.booksSection
        val siteBuildServerSettingsValue = ResourceCategory.bookCatalog

        Logger.debug(
            "BOOK",
            "DefaultBooksRepository | isBooksAvailable | param == " + movingIsValue + " | url == " + siteBuildServerSettingsValue.firstUrl
        )

        if (availableState is Resource.Success) {
            return (availableState as Resource.Success<Boolean>).data == true
        }
        val isBooksRestricted =
            AppContainer.peekInstance().coreServices.appMode.isSdkMode
        val hasBooksService =
            AppContainer.peekInstance().coreServices.catalogSettings.booksSection &&
                    siteBuildServerSettingsValue.firstUrl?.isNotEmpty() == true && !isBooksRestricted

        // Books are offered only when the booksSection setting is on, the bookCatalog URL is
        // non-empty and the app is not in SDK mode. Otherwise it returns false and caches nothing.
        return if (hasBooksService) {
            val hasBooks = try {
                // A zero-count search is used just to read meta.total. A total of 3 gives true,
                // while a missing meta or an exception gives false, and that false is also cached
                // as Success.
                booksRemoteDataSource.searchBooks(count = 0)
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
                    .meta?.total?.toInt()?.let { (it > 0) } ?: false
            } catch (error: Exception) {
                false
            }
            availableState = Resource.Success(hasBooks)
            hasBooks
        } else false

    }

    /**
     * A book without an id is treated as Paid with no network call. Otherwise it returns Available
     * when the access status says so, or Free when a product priced exactly 0f exists, or Paid if
     * not.
     */
    override fun getBookInfo(book: Book): Single<BookContentAvailability> {
        val bookAccessStatus =
            book.id?.let { purchaseRemoteDataSource.fetchAccessStatus(bookId = it) }
                ?: return Single.just(BookContentAvailability.Paid)

        return bookAccessStatus.flatMap { bookAccessStatus ->
            if (bookAccessStatus.available == true) {
                Single.just(BookContentAvailability.Available(bookAccessStatus))
            } else
                purchaseRemoteDataSource.fetchPurchaseProducts(prn = book.prn)
                    .flatMap { products ->
                        products.find { it.price == 0f }
                            ?.let { BookContentAvailability.Free(bookPurchaseProduct = it) }
                            ?.let { Single.just(it) }
                            ?: Single.just(BookContentAvailability.Paid)
                    }
        }
    }

    /**
     * Checking if the book is from active books
     *
     * @param item an item to be filtered
     *
     * @return `true` if the [item] is related to active books, otherwise `false`
     */
    override fun canReadBook(item: MyLibraryBookItem?): Boolean =
        item != null && activeBooks?.any { it.cid == item.cid } == true

    /**
     * Fetches 4 featured books and blocks while doing it. If only 3 come back the banner list is
     * set to empty. On any error it logs, and books keeps its old value.
     */
    override fun reload() {
        Logger.verbose("BOOK", "loadBooksForBannerSync")
        try {
            val itemsForBanner = 4
            val asSearchFilter = listOf(SearchFilter.featured)
            requestBooks(itemsForBanner, null, createAllFilter(), asSearchFilter).blockingGet().items.let {
                // The banner is shown only when it can be filled completely
                setBooks(if ((it?.count() ?: 0) < itemsForBanner) listOf() else it!!)
            }
        } catch (error: Throwable) {
            Logger.error("DefaultBooksRepository", error.message ?: "")
        }
    }

    /**
     * Non-book filters give an empty result. A book filter without booksFilter.type throws
     * immediately when called, not through the returned Single. ALL uses requestBooks with an
     * empty search-filter list.
     */
    override fun getBooksByFilter(
        filter: NewspaperFilter,
        continuationToken: String?,
        offset: Int
    ) =
        with(filter) {
            when {
                type != PublicationType.Book -> Single.just(BookPagedResult())

                booksFilter?.type != null -> when (booksFilter!!.type) {
                    NewspaperFilter.BooksFilter.BooksFilterType.FEATURED -> loadPage(
                        offset = offset,
                        continuationToken = continuationToken,
                        filter = this,
                        fetcher = ::requestFeatured
                    )

                    NewspaperFilter.BooksFilter.BooksFilterType.NEWS_RELEASES -> loadPage(
                        offset = offset,
                        continuationToken = continuationToken,
                        filter = this,
                        fetcher = ::requestNewReleases
                    )

                    NewspaperFilter.BooksFilter.BooksFilterType.JUST_ADDED -> loadPage(
                        offset = offset,
                        continuationToken = continuationToken,
                        filter = this,
                        fetcher = ::requestJustAdded
                    )
                    NewspaperFilter.BooksFilter.BooksFilterType.ALL -> loadPage(
                        offset = offset,
                        continuationToken = continuationToken,
                        filter = this,
                        fetcher = ::requestBooks
                    )
                }
                else -> error("Book type should have filter.")
            }
        }

    /**
     * For a trial, the sample's content id is used when it has one, otherwise the full content id.
     * A null or empty id gives an error Single and no licence request.
     */
    override fun getLicense(book: Book, forTrial: Boolean): Single<License> {
        val contentId =
            if (forTrial && book.sample?.contentId != null) book.sample?.contentId
            else book.content?.contentId

        return if (contentId.isNullOrEmpty()) Single.error(Throwable("No content"))
        else licenseRemoteDataSource.fetchLicense(contentId)
    }

    override fun searchBooks(
        query: String,
        offset: Int,
        continuationToken: String?
    ): Single<BookPagedResult> {
        // With a continuation token the query is ignored and the earlier search continues.
        return continuationToken?.let {
            booksRemoteDataSource.continueSearch(offset, continuationToken)
        } ?: run {
            booksRemoteDataSource.searchBooks(offset, query)
        }
    }

    /**
     * A book without an id fails with an error that has no message.
     */
    override fun renewLicense(book: Book): Single<BookRenewLicense> {
        return book.id?.let {
            purchaseRemoteDataSource.renewLicense(it)
        } ?: Single.error(Throwable())
    }

}
