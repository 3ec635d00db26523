package com.evsanor.pressreader.android.search.viewmodel

import android.Manifest
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.catalog.filter.HubUiState
import com.evsanor.pressreader.android.catalogsearch.CatalogLoader
import com.evsanor.pressreader.android.catalogsearch.CategoryLoader
import com.evsanor.pressreader.android.catalogsearch.FeaturedRepository
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.createBooksFilter
import com.evsanor.pressreader.android.core.catalog.createRecommendedFilter
import com.evsanor.pressreader.android.core.catalog.createTopMagazinesFilter
import com.evsanor.pressreader.android.core.catalog.createTopNewspapersFilter
import com.evsanor.pressreader.android.core.events.CatalogIssueList
import com.evsanor.pressreader.android.core.events.CatalogIssues
import com.evsanor.pressreader.android.core.events.FeaturedUpdatedEvent
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.localstore.LocalStoreCache
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.permissions.PermissionChecker
import com.evsanor.pressreader.android.personalization.BooleanProvider
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.PubHubConfiguration
import com.evsanor.pressreader.android.publications.model.Section
import com.evsanor.pressreader.android.publications.model.toNewspaperFilterSortType
import android.widget.Toast
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The publications hub (local store): banners, featured publications, categories, the top
 * newspapers and magazines and books of the current service, as rows of the hub list, and the
 * filters of the hub toolbar.
 */
class PublicationsHubViewModel(
    private val booksRepository: BookService,
    private val resourcesManager: ResourceHelper,
    private val permissionChecker: PermissionChecker
) : ViewModel(), FilterDataSource {

    override val navigationHelper = MutableLiveData<HubUiState>()
    override val filterData = MutableLiveData<FilterDataSource.FilterData>()

    val itemsLiveData = MutableLiveData<Resource<List<HubItemView<*>>>>()
    val refreshLiveData = MutableLiveData<Boolean>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val personalizationLiveData = MutableLiveData<Boolean>()

    /**
     * Whether the location permission rationale is to be shown; null until the hub reads it.
     */
    val premiumLiveData = MutableLiveData<Boolean?>()

    /**
     * A service the user picked and still has to confirm.
     */
    val selectedService = MutableLiveData<Service?>()

    /**
     * Set for the hub shown as the home screen.
     */
    var isExplorerMode = false

    var baseUrl = ""
        private set
    var categoriesImageUrl: String? = null
        private set

    private val disposables = CompositeDisposable()
    private val catalogLoader = CatalogLoader()
    private val featuredRepository = FeaturedRepository()
    private val categoryLoader = CategoryLoader()
    private val books = mutableListOf<Book>()
    private var booksToken: String? = null
    private var booksLoading = false
    private var booksDisposable: Disposable? = null

    /**
     * A new rationale state changes the hot spot banner.
     */
    private val premiumObserver = Observer<Boolean?> { if (it != null) reloadSections() }

    init {
        itemsLiveData.value = Resource.Empty()
        loadingLiveData.value = false
        premiumLiveData.observeForever(premiumObserver)
        disposables.add(RxBus.getInstance().ofType(CatalogIssueList::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { reloadSections() })
        // A catalog update brings the countries and languages that the pickers list.
        disposables.add(RxBus.getInstance().ofType(CatalogIssues::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { service?.let { filterData.value = loadFilterData(it) } })
        // A service added after the hub was made (the device's, at the start) is loaded: the
        // covers' address comes with it.
        disposables.add(RxBus.getInstance().ofType(ServicePair::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loadServices() })
        disposables.add(RxBus.getInstance().ofType(FeaturedUpdatedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The featured publications changed: their cached list is stale.
                catalogLoader.newspapers.keys.removeAll { it.mode == NewspaperFilter.Mode.Featured }
                reloadSections()
            })
        loadServices()
    }

    private val service: Service?
        get() = AppContainer.peekInstance().account.currentService

    /**
     * The sections of this hub, by the app mode: the SDK's explorer and home screens or the full
     * store.
     */
    private val configuration: PubHubConfiguration
        get() {
            val config = AppContainer.peekInstance().coreServices
            return when {
                config.appMode.isSdkMode && config.navigationOptions.isCatalogEnabled && !isExplorerMode -> PubHubConfiguration.oem_explorer
                config.appMode.isSdkMode -> PubHubConfiguration.oem_home
                else -> PubHubConfiguration.default
            }
        }

    fun getCategoryTitle(): String =
        resourcesManager.getString(if (isExplorerMode) R.string.home_title else R.string.local_store)

    /**
     * Reloads the catalog of the current service and everything the hub shows.
     */
    fun loadServices() {
        val current = service
        if (current == null) {
            itemsLiveData.value = Resource.Failure(resourcesManager.getString(R.string.loading_error), true)
            return
        }
        loadingLiveData.value = true
        CatalogRegistry.getOrCreateCatalog(current, true)
        catalogLoader.clearCache()
        featuredRepository.resetState()
        categoryLoader.reset()
        booksDisposable?.let { disposables.remove(it) }
        booksLoading = false
        books.clear()
        booksToken = null
        disposables.add(Single.fromCallable {
            baseUrl = ServiceContentClient.fetchThumbnailUrl(current).blockingGet()
            loadFilterData(current)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                filterData.value = it
                loadingLiveData.value = false
                reloadSections()
            }, {
                loadingLiveData.value = false
                itemsLiveData.value = itemsLiveData.value?.toError(resourcesManager.getString(R.string.loading_error), true)
            }))
    }

    private fun loadFilterData(service: Service): FilterDataSource.FilterData {
        val catalog = AppContainer.peekInstance().catalogMetaProvider
        val filter = createAllFilter().apply { setService(service) }
        return FilterDataSource.FilterData(
            catalog.getCategories(filter),
            catalog.getCountryCountsByLink(filter),
            catalog.getLanguageCounts(filter),
            null,
            LocalStoreCache.getInstance().getBanners(false, filter)
        )
    }

    /**
     * Rebuilds the rows from what is loaded, after a permission, trial or personalization change.
     */
    fun scheduleSectionRefresh() {
        reloadSections()
        refreshLiveData.value = true
    }

    /**
     * Drops the cached store (its filters and personalized banners) and loads it again.
     */
    fun resetLocalStore() {
        LocalStoreCache.getInstance().clear()
        personalizationLiveData.value = AppContainer.peekInstance().mediaRoute?.isAvailable() == true
        loadServices()
    }

    private fun reloadSections() {
        val current = service ?: return
        val rows = mutableListOf<HubItemView<*>>()
        var loading = false
        for (section in configuration.items) {
            when (section.type) {
                Section.Type.Banners -> buildBanners().takeIf { it.isNotEmpty() }?.let { rows.add(HubItemView.Banners(it)) }
                Section.Type.Featured -> {
                    featuredRepository.loadRecommended(current) { reloadSections() }
                    loading = addSection(rows, current, createRecommendedFilter(), section) || loading
                }
                Section.Type.Categories -> {
                    val categories = categoryLoader.refresh { reloadSections() }
                    categoriesImageUrl = categoryLoader.getImagesUrl()
                    categories?.data?.takeIf { it.isNotEmpty() }?.let { list ->
                        rows.add(HubItemView.Categories(list.map { HubItem.Category(it) }, categoriesImageUrl))
                    }
                    loading = loading || categories == null || categories is Resource.Loading
                }
                Section.Type.Newspapers -> loading = addSection(rows, current,
                    createTopNewspapersFilter(section.sort.toNewspaperFilterSortType()), section) || loading
                Section.Type.Magazines -> loading = addSection(rows, current,
                    createTopMagazinesFilter(section.sort.toNewspaperFilterSortType()), section) || loading
                Section.Type.Books -> if (AppContainer.peekInstance().coreServices.catalogSettings.booksSection) {
                    if (books.isEmpty() && booksToken == null) loadMoreBooks(null)
                    if (books.isNotEmpty()) rows.add(HubItemView.Books(books.map { HubItem.SingleBook(it) }))
                }
            }
        }
        val state = itemsLiveData.value ?: Resource.Empty()
        itemsLiveData.value = if (loading && rows.isEmpty()) state.toLoading(rows) else state.toLoaded(rows)
    }

    /**
     * Adds the row of the filter's publications when loaded, and reports whether they still load.
     */
    private fun addSection(rows: MutableList<HubItemView<*>>, service: Service, sectionFilter: NewspaperFilter, section: Section): Boolean {
        val filter = sectionFilter.apply {
            setService(service)
            skipSupplements = section.cidFilter !is com.evsanor.pressreader.android.publications.model.CidFilter.All
            skipSupplementsSelection = true
        }
        val result = catalogLoader.loadNewspapers(filter) { reloadSections() }
        val publications: List<Publication> = result?.data.orEmpty()
        if (publications.isNotEmpty()) {
            rows.add(HubItemView.Section(filter.title, filter, publications.map { HubItem.Newspaper(it, showDate = false) }))
        }
        return result == null || result is Resource.Loading
    }

    private fun buildBanners(): List<HubItem> {
        val container = AppContainer.peekInstance()
        return HubItem.buildBannerList(
            permissionChecker.isGranted(Manifest.permission.ACCESS_FINE_LOCATION),
            premiumLiveData.value ?: false,
            books.takeIf { it.isNotEmpty() },
            container.activeMediaRoute?.getItemState()?.data as BooleanProvider?,
            container.mediaRoute?.getItemState()?.data as BooleanProvider?
        )
    }

    /**
     * Loads the next page of books (of the country given, when given).
     */
    fun loadMoreBooks(country: String?) {
        if (booksLoading) return
        booksLoading = true
        val filter = createBooksFilter().apply {
            if (country != null) this.country = AppContainer.peekInstance().catalogMetaProvider
                .getCountryCountsByLink(createAllFilter()).firstOrNull { it.isoCode == country }
        }
        disposables.add(booksRepository.getBooksByFilter(filter, booksToken, 20)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                booksLoading = false
                books.addAll(it.itemsOrEmpty)
                booksToken = it.continuationToken
                if (it.itemsOrEmpty.isNotEmpty()) reloadSections()
            }, {
                booksLoading = false
            }).also { booksDisposable = it })
    }

    /**
     * Opens the featured document at the given position of the featured list, when it is that
     * document.
     */
    fun openDocumentAtPosition(documentId: Int, position: String, activity: BaseActivity) {
        val document = position.toIntOrNull()?.let { FeaturedRepository.getDocuments()?.getOrNull(it) } ?: return
        if (document.id.toString() == documentId.toString()) {
            OpenNewspaperHelper.openDocumentInReader(activity, document)
        }
    }

    /**
     * Fetches the document and opens it in the reader.
     */
    fun openDocumentById(documentId: Int, activity: BaseActivity) {
        disposables.add(Single.defer { featuredRepository.getDocument(documentId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ OpenNewspaperHelper.openDocumentInReader(activity, it) }, {
                Toast.makeText(activity, R.string.loading_error, Toast.LENGTH_SHORT).show()
            }))
    }

    override fun onCleared() {
        super.onCleared()
        premiumLiveData.removeObserver(premiumObserver)
        disposables.clear()
        catalogLoader.dispose()
        featuredRepository.clear()
        categoryLoader.reset()
    }
}
