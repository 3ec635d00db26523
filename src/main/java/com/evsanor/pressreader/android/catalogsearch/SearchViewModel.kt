/*
 * Turns typed search text into catalog search results published through searchResult. Text given
 * to submitQuery is debounced and delivered on the main thread to onQueryChanged, which either
 * clears the state or calls search. search clones the filter with the keyword and service, posts a
 * loading state, and subscribes to the catalog's newspaper stream; combineResults adds facet lists
 * to each emission. A completion is posted only while searchResult still equals the loading value
 * that search posted. release disposes both subscriptions.
 */
package com.evsanor.pressreader.android.catalogsearch

import androidx.lifecycle.MutableLiveData

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.sortPublications
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import com.evsanor.pressreader.android.publications.model.Region
import com.evsanor.pressreader.android.publications.model.RegionsInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class SearchViewModel(
    private val loadRegions: Boolean = false,
    private val loadCountries: Boolean = true,
    private val loadCategories: Boolean = true,
    private val loadLanguages: Boolean = true,
    private val clearOnEmpty: Boolean = false
) {
    /**
     * Only observeQuery subscribes, so after release any submitted text is dropped.
     */
    private val queryRelay = PublishProcessor.create<String>()
    private val catalog by lazy { AppContainer.peekInstance().catalogMetaProvider }
    private val hotSpotLoader = FeaturedRepository()

    private var debounceSubscription: Disposable? = null
    private var searchSubscription: Disposable? = null

    /**
     * search replaces this with a modified clone; resetSearch replaces it with a fresh all filter.
     * Its filterKeyword is the last searched query.
     */
    var filter: NewspaperFilter = createAllFilter()
    val searchResult = MutableLiveData<Resource<PublicationsSearchResult>>()

    init {
        // postValue is asynchronous, so value stays null until the main thread applies it; search
        // handles that null with an Empty fallback.
        searchResult.postValue(Resource.Empty())
        observeQuery()
    }

    /**
     * If getCategories returns exactly one region and none is set, that region is pinned and the
     * query repeated, skipping a one-entry level. Returns null unless more than one entry remains.
     * Each entry carries a clone filtered to that region, with path "region." plus its slug.
     */
    private fun buildRegionsInfo(filter: NewspaperFilter): RegionsInfo? {
        var f = filter
        var regionsSet = AppContainer.peekInstance().catalogMetaProvider.getCategories(f, true)
        if (regionsSet.size == 1 && f.region == null) {
            f = f.clone()
            f.region = regionsSet[0]
            regionsSet = AppContainer.peekInstance().catalogMetaProvider.getCategories(f, true)
        }
        if (regionsSet.size > 1) {
            val title = f.region?.displayName ?: (f.country?.name ?: "")
            val regions = mutableListOf<Region>()
            regionsSet.forEach { region ->
                val regionFilter = f.clone()
                regionFilter.region = region
                regionFilter.title = region.displayName
                regionFilter.titleCategory = f.title

                regionFilter.path = "region." + region.slug
                regions.add(Region(region.displayName, region.index, regionFilter))
            }
            return RegionsInfo(title, regions)
        }
        return null
    }

    /**
     * Runs inside the stream's map, on whatever thread emits. Each facet list is queried only when
     * its flag is on, and regions only when a country is set. In FeaturedByHotSpot mode the hot
     * spot matches are appended after the sorted list, unsorted.
     */
    private fun combineResults(filter: NewspaperFilter, newspapers: List<Publication>): PublicationsSearchResult {
        val countries = if (loadCountries) catalog.getCountryCountsByLink(filter) else emptyList()
        val categories = if (loadCategories) catalog.getCategories(filter) else emptyList()
        val languages = if (loadLanguages) catalog.getLanguageCounts(filter) else emptyList()
        val regionsInfo =
            if (loadRegions && filter.country != null) buildRegionsInfo(filter) else null

        val letters = if (AppContainer.peekInstance().coreServices.catalogSettings.isCustomCategoriesEnabled)
            catalog.queryCategories(filter, false, true) else listOf()

        val featuredByHotSpot = mutableListOf<Publication>()
        featuredByHotSpot.addAll(newspapers.sortPublications(filter.sort, filter.featuredByHotSpotCidList))
        if (filter.mode == NewspaperFilter.Mode.FeaturedByHotSpot) {
            hotSpotLoader.filterByTitle(filter)?.toList()?.forEach {
                featuredByHotSpot.add(Publication.fromDocument(it))
            }
        }

        val e: Resource<List<Publication>> = Resource.Success(featuredByHotSpot)

        return PublicationsSearchResult(filter, e, countries, categories, languages, regionsInfo, letters)
    }

    private fun onSearchSuccess(startLoadingValue: Resource<PublicationsSearchResult>, result: PublicationsSearchResult) {
        // A mismatch means a newer search or a reset replaced the loading value, so this result is
        // dropped.
        if (searchResult.value == startLoadingValue) {
            searchResult.postValue(Resource.Success(result))
        }
    }

    private fun onSearchError(startLoadingValue: Resource<PublicationsSearchResult>, e: Throwable) {
        if (searchResult.value == startLoadingValue) {
            // Converts the pending loading value with toError; the throwable itself is not passed
            // on.
            val error = searchResult.value!!
            searchResult.postValue(error.toError("", true))
        }
    }

    private fun observeQuery() {
        // Only text that stays unchanged for 300 ms passes: "a", "ab", "abc" typed 100 ms apart
        // give one call with "abc". Results arrive on the main thread.
        debounceSubscription = queryRelay.hide()
                .debounce(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { query -> onQueryChanged(query) }
    }

    private fun onQueryChanged(query: String) {
        // Empty text cancels any running search. With clearOnEmpty only the keyword is cleared and
        // Empty is always posted; otherwise the whole filter is reset. Repeating the current
        // keyword does nothing.
        if (query.isEmpty()) {
            cancelPendingSearch()
            if (clearOnEmpty) {
                filter.filterKeyword = null
                searchResult.postValue(Resource.Empty())
            } else {
                resetSearch()
            }
        } else if (filter.filterKeyword != query) {
            search(query)
        }
    }

    fun cancelPendingSearch() {
        // Nothing is posted here, so an already posted loading state remains.
        searchSubscription?.dispose()
        searchSubscription = null
    }

    fun release() {
        debounceSubscription?.dispose()
        debounceSubscription = null
        cancelPendingSearch()
    }

    /**
     * @return true if the search result was changed, false otherwise
     */
    fun resetSearch(): Boolean {
        // Services, mode and every other filter setting are discarded too. If value is still null
        // because the init post has not landed, the check passes and true is returned.
        filter = createAllFilter()
        if (searchResult.value !is Resource.Empty) {
            searchResult.postValue(Resource.Empty())
            return true
        }
        return false
    }

    fun isClearOnEmpty(): Boolean = clearOnEmpty

    fun isLoadCategories(): Boolean = loadCategories

    fun isLoadCountries(): Boolean = loadCountries

    fun isLoadLanguages(): Boolean = loadLanguages

    fun isLoadRegions(): Boolean = loadRegions

    fun getQuery(): String = filter.filterKeyword ?: ""


    fun search(query: String) {
        // The first service already in the filter wins. Without any service the call returns with
        // filter and state unchanged.
        val service = if (filter.services.isNotEmpty()) {
            filter.services[0]
        } else {
            AppContainer.peekInstance().account.currentService
        }
        if (service == null) return

        val f = filter.clone()
        f.filterKeyword = query
        f.setService(service)
        this.filter = f

        // Cancelling before posting the new loading value keeps the old subscription from posting.
        cancelPendingSearch()
        // Publish the loading state and subscribe
        val current: Resource<PublicationsSearchResult> = searchResult.value ?: Resource.Empty()
        val startLoadingValue = current.toLoading()
        searchResult.postValue(startLoadingValue)
        // Once a success has been applied, later emissions find a Success value instead of the
        // loading value and are not posted.
        searchSubscription = catalog.observeNewspapers(f)
            .map { newspapers -> combineResults(f, newspapers) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result -> onSearchSuccess(startLoadingValue, result) }, { error -> onSearchError(startLoadingValue, error) })

    }

    fun submitQuery(query: String) {
        // Unlike calling search directly, this path goes through the debounce and the repeat
        // check.
        queryRelay.onNext(query)
    }
}
