package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.a0
import androidx.lifecycle.z

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.net.ClientConfigService
import com.evsanor.pressreader.android.di.ServiceLocator
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.catalogsearch.SearchViewModel

class HubSearchViewModel2(private val searchRepository: SearchViewModel,
                          private val appConfiguration: AppConfig) : a0() {

    private var isRestricted: Boolean? = null
    private var baseFilter: NewspaperFilter? = null

    lateinit var searchResult: LiveData<Resource<SearchResultVM?>>
    var baseUrl = ""
    private var categoriesImageUrl: String? = null
    private val disposables = g.b.e0.a()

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

        searchRepository.setFilter(buildFilter())
        if (ServiceLocator.getInstance().userSettings.isSingleServiceMode()) {
            // Without books enabled this sets the service on baseFilter itself. With books enabled
            // it goes to whatever createAllFilter returned for this call.
            buildFilter().service = ServiceLocator.getInstance().serviceManager.getServices().first()
        }
        disposables.b(RxBus.instance.ofType(CatalogIssueList::class.java)
                .B(g.b.d0.b.a.a())
                .L(this::onServiceSelected))

        // Reading searchResult before start throws, since it is lateinit.
        searchResult = z.a(searchRepository.searchResult) {
            it.withData(it?.data?.let { before ->
                SearchResultVM(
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
        disposables.b(loadServiceUrls()
                .H(g.b.k0.a.a())
                .z(g.b.d0.b.a.a())
                .E(this::applyCurrentFilter))
    }

    fun search(text: String) {
        searchRepository.submitQuery(text)
    }

    private fun mapNewspapers(resource: Resource<List<Publication>>): List<HubItemView<*>> {
        // A resource with null data gives an empty list, never null.
        return resource.data?.map {
            HubItemView.Publication(HubItem.Newspaper(it,
                    isPurchasable = !isRestricted!!,
                    isDownloadable = !isRestricted!!))
        } ?: emptyList()
    }

    val query
        get() = searchRepository.query

    private fun onServiceSelected(event: CatalogIssueList) {
        val service = ServiceLocator.getInstance().serviceManager.getActiveService() ?: return
        buildFilter().service = service

        // A null or empty keyword runs no search, though the service is still updated.
        buildFilter().filterKeyword?.let {
            if (it.isNotEmpty()) {
                searchRepository.executeSearch(it)
            }
        }
    }

    private fun applyCurrentFilter() {
        buildFilter().filterKeyword?.let {
            if (it.isNotEmpty()) {
                searchRepository.executeSearch(it)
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
        get() = appConfiguration.catalogSettings.isPremiumEnabled

    private val isBooksEnabled: Boolean
        get() = appConfiguration.catalogSettings.isBooksEnabled

    private fun loadServiceUrls(): g.b.b =
            g.b.b.s { fetchServiceUrls() }

    private fun fetchServiceUrls() {
        // With no preferred service, baseUrl stays "" and categoriesImageUrl stays null.
        val service = ServiceLocator.getInstance().serviceManager.getPreferredService() ?: return
        baseUrl = ClientConfigService.getThumbnailUrl(service).f()
        categoriesImageUrl = ClientConfigService.getImagesUrls(service).f()
    }

    override fun g() {
        super.g()
        // Subscriptions are disposed before the repository is released.
        disposables.e()
        searchRepository.release()
    }
}
