/*
 * Loads and keeps two lists: the recommended publications for a given service and the featured
 * items of the current hotspot. Each load runs only while its Resource state is Empty, switches
 * the state to Loading and delivers results on the main thread. resetState and clear return both
 * states to Empty, so the next call loads again. When hotspots are enabled, a hotspot status
 * observer resets both states on a zone change, posts HotspotUpdatedEvent and, for sponsored
 * zones, fetches the hotspot title. Featured JSON is cached in shared preferences for an hour per
 * hotspot id. The pdf documents from the last parse sit in a companion field shared by every
 * instance, which the filter methods read.
 */
package com.evsanor.pressreader.android.catalogsearch

import android.content.Context
import android.util.Pair
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.events.FeaturedUpdatedEvent
import com.evsanor.pressreader.android.core.events.HotspotUpdatedEvent
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager
import com.evsanor.pressreader.android.core.hotzone.model.HotZone
import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText
import com.evsanor.pressreader.android.core.net.FeaturedContentApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.core.net.MoshiProvider
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.publications.model.FeaturedContent
import com.evsanor.pressreader.android.publications.model.FeaturedContentHotSpotResponse
import com.evsanor.pressreader.android.publications.model.FeaturedContentRecommendedResponse
import com.squareup.moshi.JsonAdapter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.Date

/**
 * Repository for the featured documents & the featured recommended publications lists. Both are
 * kept in this repository.
 */
class FeaturedRepository() {
    /**
     * Holds the hotspot status subscription and every load. clear disposes all of them, including
     * the status subscription, so a cleared repository stops reacting to hotspot changes.
     */
    private val disposables = CompositeDisposable()
    private val featuredService = FeaturedContentApi()
    /**
     * Forwards each status pair to onHotspotStatusChanged; only the zone part is compared and
     * stored.
     */
    private val statusListener: HotZoneManager.HotZoneObserver =
        HotZoneManager.HotZoneObserver { onHotspotStatusChanged(this, it) }
    private var publicationsState: Resource<List<FeaturedContent.FeaturedContentPublication>> =
        Resource.Empty()
    private var featuredState: Resource<List<FeaturedContent>> = Resource.Empty()
    /**
     * Empty until a sponsored hotspot's title arrives; a missing title sets it back to empty.
     */
    private var hotspotName: String = ""
    /**
     * Last zone reported by the observer. It is compared by equality to detect changes and used as
     * the cache key in fetchHotspotJson.
     */
    private var hotspotStatus: HotZone? = null
    private val hotspotAdapter: JsonAdapter<FeaturedContentHotSpotResponse> =
        MoshiProvider.moshi.adapter(FeaturedContentHotSpotResponse::class.java)

    init {
        // Without the flag no observer is registered, so hotspotStatus stays null.
        if (AppContainer.peekInstance().coreServices.featureFlags.isHotspotsEnable) {
            disposables.add(
                AppContainer.peekInstance().networkProvider.subscribe(statusListener)
            )
        }
    }

    private fun notifyRecommendedCids(
        service: Service,
        response: FeaturedContentRecommendedResponse
    ): Single<FeaturedContentRecommendedResponse> {
        val dao = AppContainer.peekInstance().catalogMetaProvider
        // Stores the recommended cids for the service; a null item list passes null through. The
        // event is posted only when the provider reports a change.
        val changed = dao.setFeatured(
            response.items?.map { it.data.cid },
            service
        )
        if (changed) {
            RxBus.getInstance().post(FeaturedUpdatedEvent())
        }
        return Single.just(response)
    }

    private fun onRecommendedLoaded(
        repository: FeaturedRepository,
        loadCompletion: () -> Unit,
        response: FeaturedContentRecommendedResponse
    ) {
        repository.publicationsState = repository.publicationsState.toLoaded(response.items)
        loadCompletion.invoke()
    }

    /**
     * loadCompletion is not called here, so callers of loadRecommended hear back only on success.
     */
    private fun onRecommendedError(repository: FeaturedRepository, e: Throwable) {
        repository.publicationsState =
            repository.publicationsState.toError(e.message ?: "", false)
    }

    /**
     * Errors are ignored, so when the title can't be fetched hotspotName keeps its previous value
     * and no event is posted.
     */
    private fun loadHotspot(hotZone: HotZone) {
        disposables.add(
            AppContainer.peekInstance().networkProvider.fetchHotzoneInfoAsync(
                getHotspotService(),
                hotZone.hotZoneId
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onHotspotInfoLoaded(this, it)
                }, {
                })
        )
    }

    private fun onHotspotInfoLoaded(
        repository: FeaturedRepository,
        text: HotZoneText?
    ) {
        // A null text or title clears the name rather than keeping the old one.
        repository.setHotspotName(text?.title ?: "")
        RxBus.getInstance().post(HotspotUpdatedEvent())
    }

    /**
     * Gets the service used to fetch Featured Content Hotspot.
     */
    private fun getHotspotService(): Service? {
        // With hot zones enabled the account's current service is used, otherwise its default
        // service.
        return if (AppContainer.peekInstance().networkProvider.isHotzoneEnabled)
            AppContainer.peekInstance().account.currentService
        else
            AppContainer.peekInstance().account.defaultService
    }

    private fun onHotspotStatusChanged(repository: FeaturedRepository, pair: Pair<HotZone, Boolean>) {
        // Equality on the zone filters out repeated reports of the same hotspot, so the states
        // reset only on a real change.
        if (pair.first != repository.hotspotStatus) {
            repository.hotspotStatus = pair.first
            // The states are reset before the event is posted, so listeners reacting to it find
            // Empty states and can load for the new hotspot.
            resetState()
            RxBus.getInstance().post(HotspotUpdatedEvent())
            // Only sponsored zones get a title lookup; for other zones hotspotName keeps its
            // previous value.
            if (pair.first.isSponsored) {
                repository.loadHotspot(pair.first)
            }
        }
    }

    private fun loadFeaturedDocuments(): Single<List<FeaturedContent>> {
        val hotspotSrv = getHotspotService()
        // A missing service fails the chain, so onDocumentsError records an error state.
        val response = if (hotspotSrv == null)
            Single.error(IOException("Something went wrong"))
        else
            Single.fromCallable {
                fetchHotspotJson(this, hotspotSrv)
            }
        // The io scheduler covers both the blocking fetch and the JSON parsing that follows.
        return response
            .subscribeOn(Schedulers.io())
            .map { parseHotspotResponse(this, it) }
            .map { keepPdfDocuments(it).orEmpty() }
    }

    /**
     * A null parse result throws here and, like any other parse failure, ends in onDocumentsError.
     */
    private fun parseHotspotResponse(
        repository: FeaturedRepository,
        json: String
    ) = repository.hotspotAdapter.fromJson(json)!!

    // Keeps the items that aren't documents and only the documents having a pdf format
    private fun keepPdfDocuments(response: FeaturedContentHotSpotResponse): List<FeaturedContent>? {
        // Example: a document with formats [text/html, application/pdf] is kept (count 1). One
        // with only html formats or null formats is dropped (count 0). A non-document item is kept
        // unchanged.
        val filteredList = response.items?.filter { item ->
            if (item is FeaturedContent.FeaturedContentDocument) {
                (item.data.formats?.count { format ->
                    format?.contentType?.equals("application/pdf") == true
                } ?: 0) > 0
            } else {
                true
            }
        }
        // Overwrites the companion documents list shared by every instance, which filterByTitle
        // and filterDocuments read. A null item list stores an empty list.
        documents = filteredList?.filterIsInstance<FeaturedContent.FeaturedContentDocument>()?.map { item ->
            item.data
        }.orEmpty()
        return filteredList
    }

    /**
     * Fetches the hotspot Json, returns the JSON stored if it's not outdated. Otherwise, fetches
     * its new value from the server.
     */
    private fun fetchHotspotJson(repository: FeaturedRepository, service: Service): String {
        val sharedPreferences =
            AppContainer.peekInstance().appContext.getSharedPreferences("FeaturedBy", Context.MODE_PRIVATE)
        // Data older than an hour, or never stored (updatedAt 0), counts as stale. Example: stored
        // 61 minutes ago gives 3,660,000 ms, which is above 3,600,000, so the data is fetched
        // again.
        val refreshHotspot =
            Date().time - sharedPreferences.getLong("updatedAt", 0) > SIXTY_MIN
        val hotspotId = sharedPreferences.getString("hotspot_id", "")
        // Cached data is used only when the stored id matches the current hotspot and the data is
        // fresh. With no hotspot status the current id is null and never equals the stored string,
        // so every call fetches.
        return if (hotspotId == repository.hotspotStatus?.hotZoneId && !refreshHotspot) {
            val featuredData = sharedPreferences.getString("featured_data", "")
            featuredData ?: ""
        } else {
            // Blocks this io thread for the server response; its toString() result is what gets
            // cached and parsed.
            val featuredHotspot = repository.featuredService.getFeaturedHotspot(service)
                .subscribeOn(Schedulers.io())
                .blockingGet().toString()
            val editor = sharedPreferences.edit()
            // Storing the id with the data lets a later hotspot change bypass the cache.
            editor.putString("hotspot_id", repository.hotspotStatus?.hotZoneId)
            editor.putString("featured_data", featuredHotspot)
            editor.putLong("updatedAt", Date().time)
            // apply writes asynchronously; the fetched string is returned without waiting for the
            // write.
            editor.apply()
            featuredHotspot
        }
    }

    private fun onDocumentsLoaded(
        repository: FeaturedRepository,
        loadCompletion: (Resource<List<FeaturedContent>>) -> Unit,
        list: List<FeaturedContent>?
    ) {
        // A null list is stored as an empty loaded list.
        repository.setFeaturedState(repository.getFeaturedState().toLoaded(list.orEmpty()))
        loadCompletion.invoke(repository.getFeaturedState())
    }

    private fun onDocumentsError(
        repository: FeaturedRepository,
        loadCompletion: (Resource<List<FeaturedContent>>) -> Unit,
        e: Throwable
    ) {
        repository.setFeaturedState(
            repository.getFeaturedState().toError(e.message.orEmpty(), false)
        )
        loadCompletion.invoke(repository.getFeaturedState())
    }

    companion object {
        /**
         * One hour, the lifetime of the cached featured JSON.
         */
        private const val SIXTY_MIN = 60 * 60 * 1000 // in millis
        /**
         * Shared across instances. keepPdfDocuments sets it on each successful parse, and it stays
         * null until the first one.
         */
        private var documents: List<Document>? = null
        fun getDocuments() = documents
    }

    /**
     * Resets featured documents and recommended publications state.
     */
    fun resetState() {
        // The companion documents list and hotspotName keep their values.
        publicationsState = Resource.Empty<List<FeaturedContent.FeaturedContentPublication>>()
        featuredState = Resource.Empty<List<FeaturedContent>>()
    }

    /**
     * Filters featured documents by title
     */
    fun filterByTitle(filter: NewspaperFilter): List<Document>? {
        // A missing title yields an empty list, while documents not yet loaded yield null.
        if (filter.title == null)
            return listOf()

        return documents?.filter {
            // Case-insensitive prefix match; documents without a title never match.
            it.title?.startsWith(filter.title!!, true) == true
        }
    }

    fun setFeaturedState(state: Resource<List<FeaturedContent>>) {
        this.featuredState = state
    }

    fun setHotspotName(name: String) {
        this.hotspotName = name
    }

    /**
     * Loads the recommended publications.
     */
    fun loadRecommended(service: Service, loadCompletion: () -> Unit) {
        // Only an Empty state starts a load, so repeat calls during Loading or after a result do
        // nothing until resetState.
        if (publicationsState.isEmpty) {
            publicationsState = publicationsState.toLoading()
            disposables.add(
                featuredService.getFeaturedContent(service)
                    .subscribeOn(Schedulers.computation())
                    .flatMap { notifyRecommendedCids(service, it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        onRecommendedLoaded(this, loadCompletion, it)
                    }, {
                        onRecommendedError(this, it)
                    })
            )
        }
    }

    fun clear() {
        disposables.clear()
        resetState()
    }

    /**
     * Gets the cids of the featured publications
     */
    fun getPublicationCids(): List<String> {
        // Reads publication items from the featured hotspot list, not the recommended list. A null
        // cid becomes an empty string, and no loaded data gives an empty list.
        return featuredState.data?.filterIsInstance<FeaturedContent.FeaturedContentPublication>()
            ?.map {
                it.data.cid.orEmpty()
            }.orEmpty()
    }

    /**
     * Filters the featured documents by a predicate
     */
    fun filterDocuments(predicate: (Document) -> Boolean): List<Document>? {
        return documents?.filter(predicate)
    }

    fun getDocument(id: Int): Single<Document> {
        // Throws from !! when getHotspotService returns null, before any Single is created.
        return featuredService.getDocument(getHotspotService()!!, id)
    }

    fun getFeaturedState() = featuredState
    fun getHotspotName() = hotspotName

    /**
     * Loads the featured documents.
     */
    fun loadFeatured(
        filter: NewspaperFilter,
        loadCompletion: (Resource<List<FeaturedContent>>) -> Unit
    ) {
        // Same Empty-only gate as loadRecommended; unlike that path, errors also call
        // loadCompletion, passing the error state.
        if (featuredState.isEmpty) {
            featuredState = featuredState.toLoading()
            disposables.add(
                loadFeaturedDocuments()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        onDocumentsLoaded(this, loadCompletion, it)
                    }, {
                        onDocumentsError(this, loadCompletion, it)
                    })
            )
        }
    }
}
