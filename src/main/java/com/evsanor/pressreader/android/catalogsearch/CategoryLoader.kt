/*
 * Holds one category list and an images URL for the account's current service, and loads them off
 * the main thread. Callers go through refresh. It starts loadCategories only when the held state
 * is empty, marks a second request while a load is running, and otherwise returns the held state.
 * loadCategories checks whether the catalog is empty, then either yields a sentinel list or zips
 * the local hub filters with the fetched images URL. The result reaches onCategoriesLoaded or
 * onCategoriesError on the main thread; these update the state, call back and run any pending
 * refresh. loadFilteredCategories is a separate blocking path that fills the same state from the
 * catalog meta provider.
 */
package com.evsanor.pressreader.android.catalogsearch

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.localstore.LocalStoreCache
import com.evsanor.pressreader.android.publications.model.CidFilter
import com.evsanor.pressreader.android.publications.model.PubHubConfiguration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.BiFunction

/**
 * Loader for the catalog's categories & the images url. The loaded values are kept in this
 * loader.
 */
class CategoryLoader() {
    /**
     * Holds the running load; reset clears it, which disposes the load so its callbacks never fire
     * against the emptied state.
     */
    private val disposables = CompositeDisposable()

    /**
     * Set when refresh is called during a load. Only onCategoriesLoaded reads and clears it.
     */
    private var refreshPending = false
    /**
     * Starts Empty. refresh treats Empty as the signal to load and Loading as a load in flight.
     */
    private var categoriesState: Resource<List<Category>> = Resource.Empty()
    private var imagesUrl: String? = null

    /**
     * Read fresh on every access, so it follows account changes; null means loadCategories does
     * nothing.
     */
    private val service: Service?
        get() = AppContainer.peekInstance().account.currentService

    private fun loadCategories(onComplete: (Resource<List<Category>>) -> Unit) {
        // With no service the state stays as it was and onComplete is never called.
        service ?: return
        val originalCategories = categoriesState
        // The prior state is kept so an empty catalog can restore it instead of leaving the
        // loader in Loading.
        categoriesState = originalCategories.toLoading()
        // A distinct instance, recognised by reference when the loaded result comes back
        val emptyCatalogResponse = ArrayList<Category>()
        // Registered so reset can dispose it. The catalog check and loading run on the io
        // scheduler and the callbacks on the main thread.
        disposables.add(
            Single.fromCallable {
                // An empty catalog makes the next step skip both local and remote loading.
                isCatalogEmpty(this)
            }.flatMap {
                chooseCatalogSource(emptyCatalogResponse, this, it)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onCategoriesLoaded(emptyCatalogResponse, this, originalCategories, onComplete, it)
                }, {
                    onCategoriesError(this, onComplete, it)
                }))
    }

    private fun isCatalogEmpty(loader: CategoryLoader): Boolean {
        return CatalogRegistry.getCatalog(loader.service).isCatalogEmpty()
    }

    private fun chooseCatalogSource(
        emptyCatalogResponse: List<Category>,
        loader: CategoryLoader,
        catalogEmpty: Boolean
    ): Single<Pair<List<Category>, String>> {
        // An empty catalog pairs the sentinel list with an empty URL, so onCategoriesLoaded
        // restores the prior state.
        return if (catalogEmpty) {
            Single.just(emptyCatalogResponse to "")
        } else {
            // Both sources must emit before they are combined; if either the local hub filters or
            // the remote images URL fails, the chain ends in onCategoriesError.
            Single.zip(Single.fromCallable {
                loadLocalCategories()
            }, ServiceContentClient.fetchImagesUrl(loader.service),
                BiFunction { categories: List<Category>, imagesUrl: String ->
                    combineCategories(categories, imagesUrl)
                }).subscribeOn(Schedulers.io())
        }
    }

    private fun loadLocalCategories(): List<Category> {
        return LocalStoreCache.getInstance().hubFilters
    }

    private fun combineCategories(categories: List<Category>, imagesUrl: String): Pair<List<Category>, String> {
        return categories to imagesUrl
    }

    private fun onCategoriesLoaded(
        emptyCatalogResponse: List<Category>,
        loader: CategoryLoader,
        originalCategories: Resource<List<Category>>,
        onComplete: (Resource<List<Category>>) -> Unit,
        data: Pair<List<Category>, String>
    ) {
        // Reference check: only the sentinel created for this load matches, so a genuinely empty
        // list from the local store still becomes Success.
        if (data.first === emptyCatalogResponse) {
            // Keep the previous categories
            loader.categoriesState = originalCategories
        } else {
            loader.imagesUrl = data.second
            loader.categoriesState = Resource.Success(data.first)
        }
        // Called with the current state on both branches, before any pending refresh starts.
        onComplete.invoke(loader.categoriesState)
        // The state is no longer Loading here, so the pending refresh loads again only if the
        // state is still empty, for example an Empty state restored after an empty catalog.
        // Otherwise it just returns the held state, and onComplete is not called a second time.
        if (loader.refreshPending) {
            loader.refreshPending = false
            loader.refresh(onComplete)
        }
    }

    private fun onCategoriesError(
        loader: CategoryLoader,
        onComplete: (Resource<List<Category>>) -> Unit,
        error: Throwable
    ) {
        // Turns the current Loading state into an error with an empty message; the throwable
        // itself is not passed along.
        loader.categoriesState = loader.categoriesState.toError("", true)
        onComplete.invoke(loader.categoriesState)
    }

    /**
     * Disposes any running load and returns to Empty so the next refresh loads again; imagesUrl
     * keeps its value.
     */
    fun reset() {
        disposables.clear()
        categoriesState = Resource.Empty<List<Category>>()
        refreshPending = false
    }

    /**
     * Returns a state only when it is neither Loading nor empty. Example: Empty starts a load and
     * returns null, with the result arriving through onComplete. Loading marks a pending refresh
     * and returns null. Success returns the held state and never calls onComplete.
     */
    fun refresh(onComplete: (Resource<List<Category>>) -> Unit): Resource<List<Category>>? {
        val current = categoriesState
        var result: Resource<List<Category>>? = null
        if (current is Resource.Loading) {
            refreshPending = true
        } else {
            if (current.isEmpty) loadCategories(onComplete) else result = categoriesState
        }
        return result
    }

    /**
     * Runs synchronously: the calling thread blocks until the images URL arrives.
     */
    fun loadFilteredCategories() {
        if (service != null) {
            imagesUrl = ServiceContentClient
                .fetchImagesUrl(service).blockingGet()
        }

        val settings = AppContainer.peekInstance().coreServices

        // Supplements are included only when all three conditions hold: the fill-countries flag,
        // the catalog opt-out, and a first OEM explorer item whose cid filter is All. A missing
        // first item counts as false.
        val shouldIncludeSupplements =
            settings.featureFlags.isFillCountries
                    && settings.catalogSettings.isOptedOut
                    && PubHubConfiguration.oem_explorer.items.firstOrNull()?.cidFilter is CidFilter.All

        val filter = createAllFilter().also {
            it.skipSupplements = !shouldIncludeSupplements
            it.skipSupplementsSelection = !shouldIncludeSupplements
        }

        val categories = AppContainer.peekInstance().catalogMetaProvider.getCategories(filter) ?: listOf()
        // A null or empty result leaves the previous state untouched instead of storing an empty
        // Success.
        if (categories.isNotEmpty()) {
            categoriesState = Resource.Success(categories)
        }
    }

    fun getCategoriesState() = categoriesState
    /** The loaded categories, null until loaded (ForYouFlow's categories carousel). */
    val categories: List<Category>? get() = categoriesState.data
    fun getImagesUrl() = imagesUrl


    /**
     * Replaces the state directly, without touching refreshPending or a running load.
     */
    fun setCategoriesState(state: Resource<List<Category>>) {
        categoriesState = state
    }

    fun setImagesUrl(url: String?) {
        imagesUrl = url
    }
}
