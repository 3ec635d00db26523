/*
 * Backs a hub search screen that either runs a keyword search through SearchViewModel or, when the
 * filter carries a cid list, loads the latest issues for each cid through LatestIssuesRepository.
 * initialize must be called first: it fills the lateinit fields, subscribes to CatalogIssueList
 * events on RxBus and chooses which source feeds searchResult. Each per-cid result is stored by
 * index in latestIssuesLiveDataList and titles. Thumbnail and image base URLs are fetched on a
 * computation thread, then the search reloads. onCleared releases the subscriptions, the search
 * controller and the repository.
 */
package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import com.evsanor.pressreader.android.catalog.filter.HubUiState
import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository
import com.evsanor.pressreader.android.catalogsearch.SearchViewModel
import androidx.arch.core.util.Function
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

class HubSearchViewModel(private val resourcesManager: ResourceHelper) : ViewModel(),
    FilterDataSource {

    private val disposables = CompositeDisposable()

    private val lazyDefaultName by lazy { searchFilter.title }

    /**
     * One repository serves every cid; calls below key it by a (service, cid) pair.
     */
    private val pagingConfig = LatestIssuesRepository(8)

    /**
     * Drives the keyword search used when there are no cids, and owns the filter exposed as
     * searchFilter.
     */
    private val searchController = SearchViewModel(
        loadRegions = true,
        clearOnEmpty = true
    )

    /**
     * Set once by initialize; reading it earlier throws UninitializedPropertyAccessException,
     * which also applies to refresh and refreshCid.
     */
    lateinit var cids: List<String>
    lateinit var titles: MutableList<String>
    /**
     * Holds one LiveData per cid, at the same index as cids and titles.
     */
    lateinit var latestIssuesLiveDataList: List<MutableLiveData<Resource<SearchResult>>>
    private var newspaperFilter: NewspaperFilter? = null
    private val uiStateLiveData: MutableLiveData<HubUiState> = MutableLiveData()
    private val eventLiveData = MutableLiveData<FilterDataSource.FilterData>()
    lateinit var searchResult: LiveData<Resource<SearchResult>>
    var categoriesImageUrl: String? = null
    var baseUrl: String = ""
    val searchFilter: NewspaperFilter get() = searchController.filter
    val isEnabled: Boolean = true

    override val navigationHelper: MutableLiveData<HubUiState> get() {
        return uiStateLiveData
    }

    override val filterData: MutableLiveData<FilterDataSource.FilterData> get() {
        return eventLiveData
    }

    private fun loadImageUrls(): Completable {
        return Completable.fromAction {
            fetchImageUrls()
        }
    }

    /**
     * Runs on a computation thread from initialize, so blockingGet waits there. With no current
     * service both fields keep their old values. An error thrown here reaches the Completable.
     */
    private fun fetchImageUrls() {
        val service = AppContainer.peekInstance().account.currentService
        service?.also {
            baseUrl = ServiceContentClient.fetchThumbnailUrl(it).blockingGet()
            categoriesImageUrl = ServiceContentClient.fetchImagesUrl(it).blockingGet()
        }
    }

    /**
     * With cids present, the query is ignored and the first page is reloaded for each cid. Nothing
     * happens when there is no current service. A null query is searched as an empty string.
     */
    private fun refreshSearch(query: String?) {
        if (isCidsEmpty()) {
            searchController.search(query.orEmpty())
        } else {
            val service = AppContainer.peekInstance().account.currentService
            service?.also { current ->
                cids.forEach {
                    pagingConfig.loadFirstPage(current to it)
                }
            }

        }
    }

    /**
     * Does nothing when the hub has no cids or no service is current.
     */
    fun refreshCid(cid: String) {
        if (!isCidsEmpty()) {
            val service = AppContainer.peekInstance().account.currentService
            service?.also {
                pagingConfig.refresh(it to cid)
            }
        }
    }

    fun refresh() {
        refreshSearch(searchFilter.filterKeyword)
    }

    /**
     * Each publication becomes a Newspaper item; missing data yields an empty list.
     */
    private fun buildHubItemViews(
        resource: com.evsanor.pressreader.android.core.Resource<List<Publication>>,
        includeExpandable: Boolean
    ): List<HubItemView<*>> {
        return resource.data?.map {
            HubItemView.Publication(HubItem.Newspaper(it, includeExpandable, true, true))
        }.orEmpty()
    }

    /**
     * Returns null when the resource has no data. While loading, a Loader item is appended, so
     * three publications give four views. newspaperFilter is non-null only after initialize, and
     * the country, category and language lists stay empty.
     */
    private fun buildHubState(resource: com.evsanor.pressreader.android.core.Resource<List<Publication>>): SearchResult? {
        return resource.data?.let {
            val views = buildHubItemViews(resource, false) +

                    if (resource is Resource.Loading) {
                        listOf(HubItemView.Loader())
                    } else {
                        emptyList()
                    }
            val filter = newspaperFilter!!
            SearchResult(
                filter,
                views,
                emptyList(),
                emptyList(),
                emptyList()
            )
        }
    }

    private fun isCidsEmpty(): Boolean {
        return cids.isEmpty()
    }


    /**
     * A failure is rewrapped with a localized message, keeping its recoverable flag, and posted
     * straight to searchResult without touching the per-cid slot or title.
     */
    private fun onLoaderResult(
        disposables: CompositeDisposable,
        i: Int,
        wasLoaded: Ref.BooleanRef,
        resource: Resource<List<Publication>>
    ) {
        var result = resource
        if (result is Resource.Failure) {
            val message = resourcesManager.getString(StringIds.error_loading)
            result = result.toError(message, recoverable = result.recoverable)
        }
        val newspapers = result.withData(buildHubState(result))

        when (newspapers) {
            is Resource.Failure -> {
                (searchResult as MutableLiveData).postValue(newspapers)
            }
            else -> {

                // Reads the unwrapped resource; with no publications the title is empty.
                titles[i] = resource.data?.firstOrNull()?.title ?: ""

                // setValue is allowed here because the subscription observes on the main thread.
                latestIssuesLiveDataList[i].value = newspapers

                // The combined result is published once, when every cid has loaded
                val allLoaded = latestIssuesLiveDataList.all {
                    it.value is Resource.Success
                }
                // wasLoaded is shared by every cid's callback. With three cids, the first two
                // successes post nothing and the third posts its own result. Later updates to any
                // cid only refresh that cid's slot.
                if (!wasLoaded.element && allLoaded) {
                    wasLoaded.element = true
                    (searchResult as MutableLiveData).postValue(newspapers)
                }
            }
        }
    }

    /**
     * The event's content is unused; it moves the filter to the current service and reruns the
     * search.
     */
    private fun onServiceChanged(event: CatalogIssueList) {
        val service = AppContainer.peekInstance().account.currentService
        service?.also {
            searchFilter.setService(service)
            refreshSearch(searchFilter.filterKeyword)
        }
    }

    private fun reloadSearch() {
        refreshSearch(searchFilter.filterKeyword)
    }

    /**
     * The null check makes initialization happen once; later calls, even with another filter, are
     * ignored.
     */
    fun initialize(originalFilter: NewspaperFilter) {
        if (this.newspaperFilter == null) {
            newspaperFilter = originalFilter
            cids = originalFilter.cidList
            titles = MutableList(cids.size) { "" }
            latestIssuesLiveDataList = List(cids.size) { MutableLiveData<Resource<SearchResult>>() }
            searchController.filter = originalFilter
            disposables.add(RxBus.getInstance().ofType(CatalogIssueList::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onServiceChanged))
            if (!isCidsEmpty()) {
                // Starts as Empty so observers get a value before any cid loads.
                searchResult = MutableLiveData<Resource<SearchResult>>().apply {
                    value = Resource.Empty()
                }
                val service = AppContainer.peekInstance().account.currentService
                service?.also { current ->

                    val wasLoaded = Ref.BooleanRef()

                    // This container is separate from the disposables field. Every per-cid
                    // callback gets this one.
                    val disposables = CompositeDisposable()

                    cids.forEachIndexed { i, id ->
                        pagingConfig.obtainLatestIssuesSubject(current to id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                onLoaderResult(disposables, i, wasLoaded, it)
                            }.also {
                                disposables.add(it)
                            }
                    }
                }
            } else {
                // Without cids, results come from the controller's LiveData, converted by
                // SearchResultMapper.
                searchResult = Transformations.map(
                    searchController.searchResult,
                    SearchResultMapper(originalFilter, this)
                )
            }
            // onErrorComplete swallows URL fetch errors, so reloadSearch runs whether or not the
            // URLs loaded.
            disposables.add(loadImageUrls()
            .subscribeOn(Schedulers.computation())
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::reloadSearch))
        }
    }

    /**
     * Clearing disposables stops the event and URL subscriptions before the controller and
     * repository are released.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
        searchController.release()
        pagingConfig.clear()
    }

    /**
     * Converts the controller's search result into a SearchResult; a country set on the original
     * filter replaces the returned country list.
     */
    private class SearchResultMapper(
        private val originalFilter: NewspaperFilter,
        private val viewModel: HubSearchViewModel
    ) : Function<Resource<PublicationsSearchResult>, Resource<SearchResult>> {

        override fun apply(resource: Resource<PublicationsSearchResult>?): Resource<SearchResult> {
            // Keeps the resource's state and replaces only its data; null data stays null.
            return resource!!.withData(resource.data?.let { data ->
                SearchResult(
                    data.filter,
                    buildHubItems(data.newspapers, true),
                    originalFilter.country?.let { listOf(it) } ?: data.countries,
                    data.categories,
                    data.languages,
                    data.regions,
                    data.customCategories
                )
            })
        }

        private fun buildHubItems(
            newspapers: Resource<List<Publication>>,
            includeExpandable: Boolean
        ): List<HubItemView<*>> {
            // Reaches the view model's private builder, visible here because this class is nested
            // inside it.
            return viewModel.buildHubItemViews(newspapers, includeExpandable)
        }
    }
}
