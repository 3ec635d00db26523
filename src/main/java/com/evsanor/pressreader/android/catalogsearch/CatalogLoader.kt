/*
 * Keeps a per-filter cache of publication lists as Resource values, loads missing or idle entries
 * from the catalog DAO on an IO thread, and delivers each result on the main thread through a
 * callback. getNewspapers is the entry point: it starts a load, or marks a pending reload when one
 * is already running, and onCatalogLoaded runs that marked reload once the load finishes. Bus
 * events prune the cache: service changes drop entries whose first service is no longer in the
 * account's services, and favorite or featured changes drop those modes and post an update event.
 */
package com.evsanor.pressreader.android.catalogsearch

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.isIdleOrNull
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.core.catalog.sortPublications
import com.evsanor.pressreader.android.core.events.FavoritesCatalogUpdated
import com.evsanor.pressreader.android.core.events.FeaturedCatalogUpdated
import com.evsanor.pressreader.android.core.events.FeaturedPublicationsChanged
import com.evsanor.pressreader.android.core.events.PublicationFavoriteChanged
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class CatalogLoader {

    /**
     * Holds both the bus subscriptions and every in-flight load, so dispose() stops all of them
     * together.
     */
    private val disposables = CompositeDisposable()
    private val newspaperProvider: NewspaperDao by lazy { AppContainer.peekInstance().catalogMetaProvider }
    /**
     * The current state per filter: Loading while a load runs, then Loaded, Error or the restored
     * previous resource. An entry removed here is loaded again on the next getNewspapers call.
     */
    val newspapers: HashMap<NewspaperFilter, Resource<List<Publication>>> = HashMap()
    /**
     * Set when getNewspapers is called for a filter that is already loading; onCatalogLoaded reads
     * and clears it once.
     */
    private val pendingReloads: HashMap<NewspaperFilter, Boolean> = HashMap()

    init {
        // Every handler observes on the main thread, so the bus-driven removals change the maps on
        // that thread.
        disposables.add(RxBus.getInstance().ofType(ServiceFlag::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onServiceChanged(event)})

        disposables.add(RxBus.getInstance().ofType(ServicePair::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onServicesUpdated(event)})

        disposables.add(RxBus.getInstance().ofType(PublicationFavoriteChanged::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onFavoritesResetRequest(event) })

        disposables.add(RxBus.getInstance().ofType(FeaturedPublicationsChanged::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onFeaturedResetRequest(event) })
    }

    private fun onServiceChanged(event: ServiceFlag) {
        reloadServices()
    }

    private fun onServicesUpdated(event: ServicePair) {
        reloadServices()
    }

    private fun onFavoritesResetRequest(event: PublicationFavoriteChanged) {
        removeWhere { it.mode == NewspaperFilter.Mode.Favorites }
        RxBus.getInstance().post(FavoritesCatalogUpdated())
    }

    private fun onFeaturedResetRequest(event: FeaturedPublicationsChanged) {
        removeWhere { it.mode == NewspaperFilter.Mode.Featured }
        RxBus.getInstance().post(FeaturedCatalogUpdated())
    }

    private fun removeWhere(predicate: (NewspaperFilter) -> Boolean) {
        // filter() copies the matching keys into a new list first, so entries can be removed from
        // the map while looping.
        newspapers.keys.filter(predicate).forEach {
            newspapers.remove(it)
            pendingReloads.remove(it)
        }
    }

    private fun reloadServices() {
        retainServices(AppContainer.peekInstance().account.allServices)
    }

    /**
     * Keeps only entries whose first service is still subscribed. Pending reload marks are cleared
     * for the removed entries.
     */
    private fun retainServices(services: List<Service>) {
        // Removal goes through the iterator's remove(), which allows deleting entries while
        // iterating the map.
        with(newspapers.iterator()) {
            while (hasNext()) {
                val entry = next()
                if (!services.contains(entry.key.services.first())) {
                    remove()
                    pendingReloads.remove(entry.key)
                }
            }
        }
    }

    private fun isCatalogEmpty(service: Service): Boolean {
        // An empty catalog counts as unavailable: buildCatalogResponse reads the result as its
        // isUnavailable argument.
        return CatalogRegistry.getCatalog(service).isCatalogEmpty()
    }

    /**
     * Writes Loading synchronously, so a second getNewspapers call for the same filter sees it and
     * only marks a pending reload.
     */
    private fun loadFilter(filter: NewspaperFilter, force: Boolean, loadCompletion: (Resource<List<Publication>>) -> Unit) {
        val res = newspapers[filter] ?: Resource.Empty()
        // A filter with no services returns before anything is stored, so its entry stays
        // unchanged and loadCompletion is never called.
        val service = filter.services.getOrNull(0) ?: return
        newspapers[filter] = res.toLoading()
        // A fresh list for each call; onCatalogLoaded compares against this exact instance to
        // detect the unavailable case.
        val emptyCatalogResponse = arrayListOf<Publication>()
        disposables.add(
            Single
                .fromCallable {
                    // Runs on the IO scheduler because of the subscribeOn below.
                    isCatalogEmpty(service)
                }.flatMap {
                    buildCatalogResponse(emptyCatalogResponse, filter, it)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onCatalogLoaded(filter, emptyCatalogResponse, res, force, loadCompletion, it) },
                    { onCatalogError(res, filter, loadCompletion, it) }
                )
        )
    }

    private fun buildCatalogResponse(
        emptyCatalogResponse: List<Publication>,
        filter: NewspaperFilter,
        isUnavailable: Boolean
    ): Single<List<Publication>> {
        return if (isUnavailable) {
            Single.just(emptyCatalogResponse)
        } else {
            newspaperProvider
                .observeNewspapers(filter)
                .map { it.sortPublications(filter.sort) }
        }
    }

    private fun onCatalogLoaded(
        filter: NewspaperFilter,
        emptyCatalogResponse: List<Publication>,
        resource: Resource<List<Publication>>,
        force: Boolean,
        loadCompletion: (Resource<List<Publication>>) -> Unit,
        items: List<Publication>
    ) {

        // Read before the callback runs, so a reload marked earlier is still honoured after this
        // result is stored.
        val pending = pendingReloads[filter] ?: false
        // the very same empty list instance means the catalog was unavailable
        if (items === emptyCatalogResponse) {
            // The resource from before Loading is put back, so a Loaded entry keeps its old data
            // and an Empty entry stays Empty. The caller hears of this only on a forced load, as
            // an error with flag true.
            newspapers[filter] = resource
            if (force) {
                loadCompletion(resource.toError("", true))
            }
        } else {
            val loaded = resource.toLoaded(items)
            newspapers[filter] = loaded
            loadCompletion(loaded)
        }
        if (pending) {
            pendingReloads.remove(filter)
            // Goes through getNewspapers with force false and reuses the first caller's callback.
            // A new load starts only if the stored resource passes isIdleOrNull.
            loadNewspapers(filter, loadCompletion)
        }
    }

    private fun onCatalogError(
        resource: Resource<List<Publication>>,
        filter: NewspaperFilter,
        loadCompletion: (Resource<List<Publication>>) -> Unit,
        throwable: Throwable
    ) {
        // The flag here is false, while the unavailable case uses true. pendingReloads is not
        // touched in this path.
        val error = resource.toError("", false)
        newspapers[filter] = error
        loadCompletion(error)
    }

    /**
     * Returns Loading when a load is started or already running, otherwise the cached resource. It
     * returns null when there is no entry and the filter has no services. The callback of a call
     * that finds Loading is not kept.
     */
    fun getNewspapers(
        filter: NewspaperFilter,
        force: Boolean,
        loadCompletion: (Resource<List<Publication>>) -> Unit
    ): Resource<List<Publication>>? {
        var res = newspapers[filter]
        if (res is Resource.Loading) {
            pendingReloads[filter] = true
        } else if (res.isIdleOrNull()) {
            loadFilter(filter, force, loadCompletion)
            // Re-read so the caller gets the Loading value that loadFilter just stored.
            res = newspapers[filter]
        }
        return res
    }

    fun clearCache() {
        // pendingReloads and running loads are kept, so a load that finishes later writes its
        // entry back.
        newspapers.clear()
    }

    fun dispose() {
        pendingReloads.clear()
        clearCache()
        // CompositeDisposable.clear() disposes the bus subscriptions and loads, so no further
        // events reach this loader.
        disposables.clear()
    }

    /**
     * Same as getNewspapers without forcing, so an unavailable catalog gives no callback.
     */
    fun loadNewspapers(filter: NewspaperFilter, loadCompletion: (Resource<List<Publication>>) -> Unit): Resource<List<Publication>>? {
        return getNewspapers(filter, false, loadCompletion)
    }
}
