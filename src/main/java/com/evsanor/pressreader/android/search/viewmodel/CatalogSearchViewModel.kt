/*
 * Drives a catalog search screen in one of three modes, fixed by the first initialize call: paged
 * book search through BookService, latest issues for a catalog id list or keyword through
 * LatestIssuesRepository, or a general publication search through the SearchViewModel filter
 * manager. Nearly every path dereferences newspaperFilter with !!, so initialize must run before
 * anything else. startLoading decides which LiveData searchResult exposes, listens for service
 * changes and fetches image URLs before the first reload. reload, loadMore, setFilter and refresh
 * then route each request to the backend of the chosen mode. Subscriptions added to the
 * CompositeDisposable are cleared in onCleared.
 */
package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.Publication as Newspaper
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.toFeaturedDocument
import com.evsanor.pressreader.android.catalog.filter.HubUiState
import com.evsanor.pressreader.android.catalogsearch.FeaturedRepository
import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository
import com.evsanor.pressreader.android.catalogsearch.SearchViewModel
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * ViewModel for catalog search: books, latest issues of selected publications or a general publication search.
 */
class CatalogSearchViewModel(
    private val booksRepository: BookService,
    private val resourcesManager: ResourceHelper,
    private val appConfiguration: AppConfig
) : ViewModel(), FilterDataSource {

    /**
     * The filter given to the first initialize call; once non-null, later initialize calls do
     * nothing, and the mode checks read this value rather than filterManager.filter.
     */
    private var newspaperFilter: NewspaperFilter? = null
        private set
    /**
     * Set true when only one item was requested, when the initial filter has a keyword or catalog
     * ids, or when isPremiumUser is true.
     */
    var hasCategoryFilter: Boolean? = null
        private set
    /**
     * Always false when isPremiumUser is true; when false, newspaper items show their date and
     * download controls.
     */
    private var allowSelection: Boolean? = null
    private val isPremiumUser: Boolean = appConfiguration.oemBuildParams.isFreeApp

    /**
     * Holds the bus, image-URL and book-page subscriptions so that onCleared can stop them
     * together.
     */
    private val disposables = CompositeDisposable()
    private val lazyPreferredUrl = lazy {
        filter.title
    }

    private val searchRepository = LatestIssuesRepository()
    /**
     * Runs the general publication search, and its filter is the one that the filter property
     * exposes and setFilter replaces.
     */
    private val filterManager = SearchViewModel(
        loadRegions = true,
        clearOnEmpty = true
    )

    // LiveData for UI state
    private val featuredLiveData = MutableLiveData<HubUiState>()
    private val stateLiveData = MutableLiveData<FilterDataSource.FilterData>()
    private val booksLiveData =
        MutableLiveData<Resource<SearchResult>>()

    /**
     * Token for the next book page; null when there is no further page or while a page request is
     * in flight.
     */
    private var booksContinuationToken: String? = null

    // Public LiveData interfaces
    override val filterData: MutableLiveData<FilterDataSource.FilterData>
        get() = stateLiveData
    override val navigationHelper = featuredLiveData
    /**
     * Assigned in startLoading, so reading it before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchResult: LiveData<Resource<SearchResult>>

    // Computed properties
    val filter: NewspaperFilter
        get() = filterManager.filter

    val isHotspotSearch: Boolean?
        get() = allowSelection

    /**
     * Written by loadImageUrls on a computation thread; stays empty until that fetch finishes.
     */
    var baseUrl: String = ""

    var categoriesImageUrl: String? = null

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
        filterManager.release()
        searchRepository.clear()
    }

    /**
     * Initialize the view model with a filter and hotspot search configuration
     */
    fun initialize(originalFilter: NewspaperFilter, single: Boolean, canSelect: Boolean) {
        // Repeated calls, for example after the view is recreated, neither restart loading nor
        // change the mode.
        if (newspaperFilter == null) {
            newspaperFilter = originalFilter
            // hasCatalogFilter reads newspaperFilter, so the assignment above has to happen first.
            hasCategoryFilter = single || hasCatalogFilter() || isPremiumUser
            allowSelection = canSelect && !isPremiumUser
            filterManager.filter = originalFilter
            startLoading()
        }
    }

    private fun startLoading() {
        // Update service filter on service changes
        disposables.add(
            RxBus.getInstance().ofType(CatalogIssueList::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The current service is read again on every CatalogIssueList event; if there
                    // is none, the event is ignored.
                    val service: Service? =
                        AppContainer.peekInstance().account.currentService
                    if (service != null) {
                        filter.setService(service)
                        reload(filter.filterKeyword)
                    }
                })

        // The book list starts Empty and is fetched only when reload runs, after the image URLs
        // are loaded.
        if (isBookSearch()) {
            searchResult = booksLiveData
            booksLiveData.value = Resource.Empty()
        } else {
            // A query exists only with a current service and either catalog ids or a keyword; for
            // example cidList [12, 7] gives "12,7". Failures are rewritten with a localized
            // message and keep their recoverable flag.
            val latestIssuesDisposable = resolveServiceQuery()?.let { query ->
                val latestIssuesLiveData = MutableLiveData<Resource<SearchResult>>()
                latestIssuesLiveData.postValue(Resource.Empty())
                searchResult = latestIssuesLiveData
                searchRepository.obtainLatestIssuesSubject(query)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { resource ->
                        var resultRes = resource
                        if (resultRes is Resource.Failure) {
                            resultRes = resultRes.toError(
                                resourcesManager.getString(StringIds.latestIssuesError),
                                resultRes.recoverable
                            )
                        }
                        latestIssuesLiveData.value = resultRes.withData(resultRes.toSearchResult())
                    }
            }
            // With no service or no catalog query, results come from the general search, and each
            // filterManager result is mapped here.
            if (latestIssuesDisposable == null) {
                searchResult = Transformations.map(filterManager.searchResult) { resource ->
                    val items = ArrayList<HubItemView<*>>()
                    // Featured documents are placed first only in FeaturedByHotSpot mode with a
                    // keyword-filterable filter; a null document list adds nothing.
                    if (filter.mode == NewspaperFilter.Mode.FeaturedByHotSpot && filter.isKeywordFilterable()) {
                        items.addAll(
                            FeaturedRepository.getDocuments()?.map { document ->
                                HubItemView.FeaturedContentDocument(
                                    HubItem.FeaturedDocumentItem(document.toFeaturedDocument())
                                )
                            } ?: emptyList()
                        )
                    }
                    val publications = resource?.data
                    val result = if (publications != null) {
                        // If the initial filter names a country, that single country replaces the
                        // country facet list.
                        val country = newspaperFilter!!.country
                        val countries = if (country != null) listOf(country) else null
                        // When there are featured items and the initial filter has neither keyword
                        // nor catalog ids, publications and every facet are left out, so only the
                        // featured documents show.
                        if (items.isNotEmpty() && isFilterEmpty()) {
                            SearchResult(
                                publications.filter,
                                items,
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                null,
                                null
                            )
                        } else {
                            SearchResult(
                                publications.filter,
                                items + publications.newspapers.toNewspaperItems(),
                                countries ?: publications.countries,
                                publications.categories,
                                publications.languages,
                                publications.regions,
                                publications.customCategories
                            )
                        }
                    } else {
                        // Without data the mapped value is null, and withData still carries the
                        // resource state, such as loading or failure.
                        null
                    }
                    resource.withData(result)
                }
            }
        }

        // Image-URL errors are swallowed by onErrorComplete, so the first reload always runs once
        // the fetch ends, whether it worked or failed.
        disposables.add(
            loadImageUrls()
                .subscribeOn(Schedulers.computation())
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    reload(filter.filterKeyword)
                })
    }

    /**
     * Blocks its thread on both fetches, which is why startLoading subscribes it on the
     * computation scheduler.
     */
    private fun loadImageUrls(): Completable = Completable.fromAction {
        val service: Service? =
            AppContainer.peekInstance().account.currentService
        if (service != null) {
            baseUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet()
            categoriesImageUrl = ServiceContentClient.fetchImagesUrl(service).blockingGet()
        }
    }

    fun isBookSearch(): Boolean = newspaperFilter!!.type == Newspaper.PublicationType.Book

    private fun hasCatalogFilter(): Boolean {
        return newspaperFilter!!.filterKeyword != null || newspaperFilter!!.cidList.isNotEmpty()
    }

    /**
     * Catalog ids take precedence over the keyword; returns null if there is no service, or if
     * there are no ids and no keyword.
     */
    private fun resolveServiceQuery(): Pair<Service, String>? {
        val service: Service =
            AppContainer.peekInstance().account.currentService ?: return null
        val filter = newspaperFilter!!
        val query = if (filter.cidList.isNotEmpty())
            filter.cidList.joinToString(",")
        else
            filter.filterKeyword
        if (query == null) return null
        return Pair(service, query)
    }

    // Maps loaded publications to hub item views
    private fun Resource<List<Newspaper>>.toNewspaperItems(): List<HubItemView<*>> =
        data?.map { result ->
            HubItemView.Publication(
                HubItem.Newspaper(
                    result,
                    showDate = !allowSelection!!,
                    showDownload = !allowSelection!!
                )
            )
        } ?: emptyList()


    /**
     * Builds a [SearchResult] from the loaded publications, or returns null when nothing is loaded yet.
     */
    private fun Resource<List<Newspaper>>.toSearchResult(): SearchResult? {
        // With no data it returns null, so the LiveData shows the resource state without a list;
        // every facet list is empty.
        if (data == null) return null
        val list = toNewspaperItems() + if (flag) listOf(HubItemView.Loader()) else emptyList()
        return SearchResult(
            newspaperFilter!!,
            list,
            emptyList(),
            emptyList(),
            emptyList()
        )
    }

    /**
     * Judged on the initial filter, not on any filter given later through setFilter.
     */
    private fun isFilterEmpty(): Boolean =
        newspaperFilter!!.cidList.isEmpty() && newspaperFilter!!.filterKeyword == null

    /**
     * Checks run in this order: books first, then a catalog query, then the general search with a
     * null query sent as an empty string. A catalog filter with no current service loads nothing.
     */
    private fun reload(query: String?) {
        if (isBookSearch()) {
            loadBooks()
        } else if (hasCatalogFilter()) {
            resolveServiceQuery()?.let {
                searchRepository.loadFirstPage(it)
            }
        } else {
            // General publication search
            filterManager.search(query.orEmpty())
        }
    }

    private fun loadBooks(
        continuationToken: String? = null
    ) {
        // The previous value is kept before Loading replaces it, so that a follow-up page can copy
        // its facets.
        val originalFilter = booksLiveData.value
        booksLiveData.value = Resource.Loading()
        val disposable = booksRepository.getBooksByFilter(
            newspaperFilter!!,
            continuationToken,
            20
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onBooksLoaded(it, continuationToken, originalFilter) },
                { onBooksError(it, continuationToken) }
            )

        disposables.add(disposable)
    }

    private fun onBooksLoaded(
        result: BookPagedResult,
        loadMoreFilter: String?,
        originalFilter: Resource<SearchResult>?
    ) {
        // A continuation token means more books can be loaded
        val canLoadMore = result.continuationToken != null

        val newViewModels = result.itemsOrEmpty.map { book ->
            HubItemView.Book(HubItem.SingleBook(book))
        }

        // A trailing Loader item tells the list that another page exists.
        val viewModels = newViewModels + if (canLoadMore) listOf(HubItemView.Loader()) else emptyList()

        // The first page (null token) takes language and category facets from the response
        // aggregates; later pages copy them from the previous Success value, or use empty lists if
        // that value was not a Success.
        val languages = if (loadMoreFilter == null) result.meta?.aggregates?.toBookLanguages() ?: emptyList() else (originalFilter as? Resource.Success)?.data?.languages ?: emptyList()
        val categories = if (loadMoreFilter == null) result.meta?.aggregates?.toBookCategories() ?: emptyList() else (originalFilter as? Resource.Success)?.data?.bookCategories ?: emptyList()

        // The last argument is 0 on the first page and this page's item count on later pages, for
        // example 20 for a full follow-up page of the size requested above.
        val searchResult = SearchResult(
            newspaperFilter!!,
            viewModels,
            emptyList(),
            emptyList(),
            languages,
            null,
            null,
            categories,
            if (loadMoreFilter == null) 0 else result.itemsOrEmpty.size
        )

        // The value holds only this page's items; earlier pages are not merged in here.
        booksLiveData.value = Resource.Success(searchResult)
        booksContinuationToken = result.continuationToken
    }

    private fun onBooksError(
        error: Throwable,
        continuationToken: String?,
    ) {
        // The failure is marked recoverable, and putting the token back lets a later loadMore
        // request the same page again.
        booksLiveData.value = Resource.Failure(error.message.orEmpty(), true)
        booksContinuationToken = continuationToken
    }

    /**
     * In book mode with a token, it requests the next page and returns. Otherwise it falls through
     * to the catalog check, which asks the repository for all issues.
     */
    fun loadMore() {
        if (isBookSearch()) {
            booksContinuationToken?.let {
                loadBooks(it)
                // loadBooks has already captured the token, and clearing it stops repeated calls
                // during the load from requesting the same page twice.
                booksContinuationToken = null
                return
            }
        }
        if (hasCatalogFilter()) {
            resolveServiceQuery()?.let {
                searchRepository.loadAllIssues(it)
            }
        }
    }

    /**
     * Set a new newspaper filter for search
     */
    fun setFilter(filter: NewspaperFilter) {
        // Only filterManager.filter changes; the book and catalog modes keep using the initial
        // newspaperFilter, so for them reload repeats the original request.
        filterManager.filter = filter
        reload(this.filter.filterKeyword)
    }

    /**
     * Manual refresh of search results
     */
    fun refresh() {
        // Uses the keyword of the current filterManager filter, which matters only for the general
        // search.
        reload(filter.filterKeyword)
    }

    companion object {
    }
}
