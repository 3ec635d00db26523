/*
 * Runs a keyword search for publications through PublicationRepository, page by page, and
 * publishes the state in the searchResult LiveData. Text from submitQuery passes a 300 ms
 * debounce: empty text cancels and clears, while changed text or sorting calls search(), which
 * replaces the results with the first page. loadMore appends the next page, using the number of
 * publications already shown as the offset. Each success or error handler applies only while
 * searchResult still holds the exact Loading value its request stored, so an outdated response is
 * ignored. Repository results are mapped to catalog entries by cid through the DAO, and cids with
 * no catalog entry are dropped.
 */
package com.evsanor.pressreader.android.catalogsearch

import androidx.lifecycle.MutableLiveData
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.core.models.Publication as PublicationModel
import com.evsanor.pressreader.android.core.catalog2.PageIndex
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.publications.model.PublicationsSearchQuery
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * pageSize sets the repository page size, and onSearchSuccess compares against it to decide
 * whether another page exists.
 */
class PublicationsSearchController(val pageSize: Int = 18) {
    private val queryRelay: PublishSubject<PublicationsSearchQuery> = PublishSubject.create()
    private val provider: NewspaperDao by lazy { AppContainer.peekInstance().catalogMetaProvider }

    private val searchService: PublicationRepository = PublicationRepository(
        options = PageIndex(
            pageSize
        )
    )
    private var debounceSubscription: Disposable? = null
    private var searchSubscription: Disposable? = null
    private var loadSubscription: Disposable? = null
    /**
     * Holds the active keyword and service. search() replaces it with a changed clone, and
     * clearResults() resets it.
     */
    var filter: NewspaperFilter = createAllFilter()

    val queryText get() = filter.filterKeyword ?: ""
    val searchResult = MutableLiveData<Resource<PublicationsSearchResult>>()
    /**
     * Updated only in onQueryChanged, before search() reads it.
     */
    var sorting: SortOrder = SortOrder.Relevance

    init {
        // Starts non-null, which the !! reads in search and the error handlers rely on.
        searchResult.value = Resource.Empty()
        subscribeToQueries()
    }

    private fun subscribeToQueries() {
        // Only the last query in a 300 ms pause is delivered. For example, typing "a", "ab" and
        // "abc" quickly yields a single query for "abc".
        debounceSubscription = queryRelay
            .hide()
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onQueryChanged(it) }
    }

    private fun onQueryChanged(query: PublicationsSearchQuery) {
        when {
            query.text.isEmpty() -> {
                cancelSearches()
                clearResults()
            }
            // A query with the same text and sorting as the active one is ignored, so repeated
            // submits do not restart the search.
            filter.filterKeyword != query.text || sorting != query.sorting -> {
                sorting = query.sorting
                search(query.text)
            }
        }
    }

    private fun buildSearchResult(
        list: List<Publication>,
        publications: List<PublicationModel>
    ): PublicationsSearchResult {
        // Publications whose cid has no catalog entry are dropped, so the added page can be
        // shorter than the repository page.
        val publicationsInCatalog = publications.mapNotNull {
            provider.findByCid(it.cid)
        }
        // Entries already shown are removed by equality, so the merged list holds the old items
        // followed only by new ones.
        val publicationsInSearch = publicationsInCatalog //Check for no duplicates
            .filterNot { it in list }
        val data = arrayListOf<Publication>()
            .apply {
                addAll(list)
                addAll(publicationsInSearch)
            }
        return PublicationsSearchResult(
            filter,
            Resource.Success(data),
            listOf(),
            listOf(),
            listOf(),
            null,
            null
        )
    }

    private fun onLoadSuccess(
        startLoadingValue: Resource.Loading<PublicationsSearchResult>,
        list: List<Publication>,
        result: PublicationsSearchResult
    ) {
        if (searchResult.value == startLoadingValue) {
            val size = result.newspapers.data?.size ?: 0
            // With 18 items shown, a merged result of 25 gives true and a result of 18 gives
            // false.
            val nextPageAvailable = size > list.size //we have some new data
            searchResult.value = Resource.Success(result, nextPageAvailable)
        }
    }

    private fun buildFilterResult(
        filter: NewspaperFilter,
        publications: List<PublicationModel>
    ): PublicationsSearchResult {
        val publicationsInCatalog = publications.mapNotNull {
            provider.findByCid(it.cid)
        }
        val data = publicationsInCatalog
        return PublicationsSearchResult(
            filter,
            Resource.Success(data),
            listOf(),
            listOf(),
            listOf(),
            null,
            null
        )
    }

    private fun onSearchSuccess(
        startLoadingValue: Resource.Loading<PublicationsSearchResult>,
        result: PublicationsSearchResult
    ) {
        if (searchResult.value == startLoadingValue) {
            // A full page suggests more may follow: with pageSize 18, 18 catalog matches gives
            // true and 17 gives false. Because unmatched cids are dropped, a short mapped page
            // also ends paging.
            val nextPageAvailable = result.newspapers.data?.size == pageSize
            searchResult.value = Resource.Success(result, nextPageAvailable)
        }
    }

    private fun onSearchError(
        startLoadingValue: Resource.Loading<PublicationsSearchResult>,
        throwable: Throwable
    ) {
        if (searchResult.value == startLoadingValue) {
            // The data already held is kept, and the Error is marked with flag true.
            searchResult.value = searchResult.value!!.toError("", true)
        }
    }

    private fun onLoadError(
        startLoadingValue: Resource.Loading<PublicationsSearchResult>,
        throwable: Throwable
    ) {
        if (searchResult.value == startLoadingValue) {
            searchResult.value = searchResult.value!!.toError("", true)
        }
    }

    fun cancelSearches() {
        // Disposing stops a cancelled request before its handlers can run.
        loadSubscription?.dispose()
        loadSubscription = null

        searchSubscription?.dispose()
        searchSubscription = null
    }

    fun dispose() {
        debounceSubscription?.dispose()
        debounceSubscription = null
        cancelSearches()
    }

    fun clearResults(): Boolean {
        // The filter is reset even when the result was already Empty. The return value tells
        // whether the visible state changed.
        filter = createAllFilter()
        if (searchResult.value !is Resource.Empty) {
            searchResult.value = Resource.Empty()
            return true
        }
        return false
    }

    fun loadMore() {
        if (searchResult.value is Resource.Loading) return
        val list = searchResult.value?.data?.newspapers?.data
        // Paging continues only after a success that reported a next page and showed a non-empty
        // list.
        if (searchResult.value?.flag == true && list != null && list.isNotEmpty()) {
            val startLoadingValue = searchResult.value!!.toLoading(flag = true)
            searchResult.value = startLoadingValue
            // The offset is the shown count, so with 18 items the request starts at 18. retry(3)
            // resubscribes up to three times before onLoadError runs.
            loadSubscription = searchService
                .searchPublications(
                    filter.services[0],
                    queryText,
                    offset = list.size,
                    sorting = sorting
                )
                .retry(3)
                .map { publications -> this.buildSearchResult(list, publications) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onLoadSuccess(startLoadingValue, list, result = it) },
                    { onLoadError(startLoadingValue, it) }
                )
        }
    }

    fun search(query: String?) {
        // If the filter has no service, the account default is used. When neither exists, nothing
        // changes and no request is made.
        val service = if (filter.services.isNotEmpty()) filter.services[0]
        else AppContainer.peekInstance().account.defaultService
        service ?: return
        // A clone is changed instead of the current filter, so the filter object held by earlier
        // results is not altered.
        val searchFilter = filter.clone().also {
            it.filterKeyword = query
            it.setService(service)
        }
        filter = searchFilter
        // Any running first-page or load-more request is stopped, so only this search can change
        // searchResult.
        cancelSearches()

        val startLoadingValue = searchResult.value!!.toLoading()
        searchResult.value = startLoadingValue
        searchSubscription = searchService
            .searchPublications(service, query ?: "", offset = 0, sorting = sorting)
            .retry(3)
            .map { publications -> buildFilterResult(searchFilter, publications = publications) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onSearchSuccess(startLoadingValue, it) },
                { onSearchError(startLoadingValue, it) }
            )

    }

    fun submitQuery(query: String, sorting: SortOrder) {
        // The query goes through the debounce, so the search starts only after 300 ms without
        // another submit.
        queryRelay.onNext(PublicationsSearchQuery(text = query, sorting = sorting))
    }
}
