package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.catalogsearch.SearchViewModel
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PublicationsSearchViewModel(private val searchRepository: SearchViewModel,
                          private val appConfiguration: AppConfig) : ViewModel() {

    private var isRestricted: Boolean? = null
    private var baseFilter: NewspaperFilter? = null

    lateinit var searchResult: LiveData<Resource<SearchResult?>>
    var baseUrl = ""
    private var categoriesImageUrl: String? = null
    private val disposables = CompositeDisposable()

    fun start(passedFilter: NewspaperFilter, isSpecificTitle: Boolean) {
        // Only the first call takes effect; later calls are ignored, along with their filter and
        // isSpecificTitle.
        if (baseFilter != null) {
            return
        }
        baseFilter = passedFilter
        // This must be set before searchResult is mapped, because mapNewspapers reads it with !!
        // and throws on null.
        isRestricted = isSpecificTitle && !isPremiumEnabled

        searchRepository.filter = buildFilter()
        if (AppContainer.peekInstance().coreServices.appMode.isSmartEdition) {
            // Without books enabled this sets the service on baseFilter itself. With books enabled
            // it goes to whatever createAllFilter returned for this call.
            buildFilter().setService(AppContainer.peekInstance().account.allServices.first())
        }
        disposables.add(RxBus.getInstance().ofType(CatalogIssueList::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onServiceSelected))

        // Reading searchResult before start throws, since it is lateinit.
        searchResult = Transformations.map(searchRepository.searchResult) {
            it.withData(it?.data?.let { before ->
                SearchResult(
                        filter = before.filter,
                        newspapers = mapNewspapers(before.newspapers),
                        countries = before.countries,
                        categories = before.categories,
                        languages = before.languages,
                        regions = before.regions,
                        customCategories = before.customCategories)
            })
        }

        // The keyword search re-runs only after the service URLs are fetched. A missing preferred
        // service still lets it run.
        disposables.add(loadServiceUrls()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyCurrentFilter) { applyCurrentFilter() })
    }

    fun search(text: String) {
        searchRepository.submitQuery(text)
    }

    private fun mapNewspapers(resource: Resource<List<Publication>>): List<HubItemView<*>> {
        // A resource with null data gives an empty list, never null.
        return resource.data?.map {
            HubItemView.Publication(HubItem.Newspaper(it,
                    showDate = !isRestricted!!,
                    showDownload = !isRestricted!!))
        } ?: emptyList()
    }

    val query
        get() = searchRepository.getQuery()

    private fun onServiceSelected(event: CatalogIssueList) {
        val service = AppContainer.peekInstance().account.currentService ?: return
        searchRepository.filter?.setService(service)

        // A null or empty keyword runs no search, though the service is still updated.
        buildFilter().filterKeyword?.let {
            if (it.isNotEmpty()) {
                searchRepository.search(it)
            }
        }
    }

    private fun applyCurrentFilter() {
        buildFilter().filterKeyword?.let {
            if (it.isNotEmpty()) {
                searchRepository.search(it)
            }
        }
    }

    // With books enabled, a catalog-wide filter is derived from the base filter's path and keyword.
    fun buildFilter(): NewspaperFilter {
        return when {
            isBooksEnabled -> createAllFilter().apply {
                // Any base path starting with "books", such as "books/fiction", becomes "books".
                // Other paths keep the createAllFilter default.
                if (baseFilter!!.path.startsWith("books")) {
                    path = "books"
                }
                filterKeyword = baseFilter!!.filterKeyword
            }
            else -> baseFilter!!
        }
    }

    private val isPremiumEnabled: Boolean
        get() = appConfiguration.oemBuildParams.isFreeApp

    private val isBooksEnabled: Boolean
        get() = appConfiguration.catalogSettings.booksSection

    private fun loadServiceUrls(): Completable =
            Completable.fromAction { fetchServiceUrls() }

    private fun fetchServiceUrls() {
        // With no preferred service, baseUrl stays "" and categoriesImageUrl stays null.
        val service = AppContainer.peekInstance().account.currentService ?: return
        baseUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet()
        categoriesImageUrl = ServiceContentClient.fetchImagesUrl(service).blockingGet()
    }

    override fun onCleared() {
        super.onCleared()
        // Subscriptions are disposed before the repository is released.
        disposables.clear()
        searchRepository.release()
    }
}
