/*
 * Backs a publication details screen: once setPublicationDetails supplies the details, it resolves
 * a service and loads the newspaper with its masthead, the subscription state and the latest
 * issues, exposing each result through LiveData getters. startPublication is the hub: it creates
 * the IssuesPager, subscribes to RxBus events that rebuild the order state, and starts the
 * base-URL load, whose completion calls loadNewspaperAndMastheadFor, then refreshLatest,
 * handleNewspapers, openLatestIssues and finally refreshIfReady. Without a cid, a
 * latest-issue-dates catalog query picks the first result's cid and starts the same path. Most Rx
 * work is collected in the disposables container and released in onCleared, together with the
 * pager, the issues repository, the favorite request and the forever-observer on selectedService.
 * Several callbacks run on io threads and so post to LiveData instead of setting it.
 */
package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.core.Optional
import com.evsanor.pressreader.android.core.IssueOrderHelper as Orders
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.isIdleOrNull
import com.evsanor.pressreader.android.core.isLoaded
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.catalog.ImageInfo as Masthead
import com.evsanor.pressreader.android.core.catalog.Publication as Newspaper
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.bundles.BundleHelper
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager
import com.evsanor.pressreader.android.core.events.BundlesUpdatedEvent
import com.evsanor.pressreader.android.core.events.NewspaperChangedEvent
import com.evsanor.pressreader.android.core.events.ProfileChangedEvent
import com.evsanor.pressreader.android.core.events.ServiceAuthorizedEvent
import com.evsanor.pressreader.android.core.events.ServiceEvent
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.core.net.CatalogApi3
import com.evsanor.pressreader.android.core.net.CollectionApi
import com.evsanor.pressreader.android.core.net.NewspaperFavorites
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.publications.R
import com.evsanor.pressreader.android.calendar.model.IssuesPager
import com.evsanor.pressreader.android.publications.model.FavoriteStatus
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.catalogsearch.CatalogLoader
import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository as IssuesRepository
import com.evsanor.pressreader.android.reading.nativeflow.model.CollectionList
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import com.evsanor.pressreader.android.extensions.toFailedResultWithManager
import com.evsanor.pressreader.android.util.date.DateParser
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ViewModel for the Publication Details screen.
 * Manages publication details, subscription status, service selection, supplements/editions
 * and latest issues.
 */
class PublicationDetailsViewModel(
    private val resourcesManager: ResourceHelper,
    private val appConfiguration: AppConfig,
    private val serviceManager: ServiceRepository
) : ViewModel() {

    /**
     * Selects which filter field queryNewspapers sets, the parent item for supplements or the
     * editions parent for regional editions, and whether the resulting hub items show dates.
     */
    enum class SupplementSource {
        SUPPLEMENTS,
        REGIONAL_EDITIONS,
    }

    /**
     * Called by the network provider with a pair whose first element is a hot zone. When the
     * account's default service is trial-eligible and that zone is active with notifications
     * enabled, it fetches the zone's info and records bundle access for isDownloadAllowed. Errors
     * from the fetch are dropped.
     */
    private val hotzoneListener = HotZoneManager.HotZoneObserver { pair ->
        val service = AppContainer.peekInstance().account.defaultService
        if (service != null && service.isTrialEligible && pair.first.isActive && pair.first.notificationEnabled) {
            disposables.add(
                AppContainer.peekInstance().networkProvider
                    .fetchHotzoneInfoAsync(service, pair.first.hotZoneId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ hotzone ->
                        val status = AppContainer.peekInstance().networkProvider.state
                        // Access also depends on the provider's current state, not just the zone
                        // in the pair; loadingSignal then tells observers to re-read state.
                        hasBundleAccess = hotzone != null && status.isActive && status.notificationEnabled
                        loadingSignal.value = true
                    }, {
                    })
            )
        }
    }

    /**
     * Lower bound for the issue window of the repository below.
     */
    val maxDays = 31

    /**
     * Lazy, so the window is computed on first use, after setPublicationDetails may have supplied
     * a date. The window is max(31, daysBetween(now, date) + 2): if daysBetween returns 40, the
     * window is 42; with no parsable date it is 31.
     */
    private val issuesRepository: IssuesRepository by lazy {
        IssuesRepository(
            Math.max(
                maxDays,
                publicationDate?.let { DateParser.daysBetween(Date(), it) + 2 } ?: 31
            )
        )
    }

    /**
     * Issues shown on screen, set by openLatestIssues at once in edition mode, otherwise only
     * after supplements and regional editions are resolved.
     */
    private val latestIssuesLiveData = MutableLiveData<Resource<List<Newspaper>>>()

    /**
     * Comes from the details, or from the first latest-issue-dates result when the details had no
     * cid.
     */
    var publicationCid: String? = null

    /**
     * Recreated by each startPublication, which releases the previous pager first.
     */
    private var issuesPager: IssuesPager? = null

    private var bundle: BundleHelper? = null

    /**
     * Set once; later calls to setPublicationDetails are ignored. Members that use !! on it need
     * it set first.
     */
    private var publicationDetails: PublicationDetails? = null

    /** Read from the details on each use: they are set after construction (setPublicationDetails). */
    private val publicationDate: Date? get() = run {
        // Slashes and dashes are removed so dates written with either separator parse with the
        // yyyyMMdd pattern.
        try {
            SimpleDateFormat("yyyyMMdd", Locale.US).parse(
                publicationDetails?.date?.replace("/", "")?.replace("-", "") ?: ""
            )
        } catch (e: Throwable) {
            // A missing date or any parse failure yields null, which makes the issue window fall
            // back to 31.
            null
        }
    }

    /** Whether the hub collections feature is enabled for this app build. */
    val isHubFeatureEnabled: Boolean =
        resourcesManager.getBoolean2(R.bool.show_latest_news_collection)

    /** True when supplements and regional editions are not queried. */
    private val isSupplementsHidden: Boolean =
        AppContainer.peekInstance().coreServices.catalogSettings.isSupplementsHidden

    /**
     * Written by the hot-zone callback; when true, isDownloadAllowed returns false.
     */
    private var hasBundleAccess = false

    var title: String? = null
        private set

    /**
     * Input supplied by the screen through setPublicationDetails: date is parsed by
     * publicationDate, editionMode is what isSubscribed returns, and the two flags back
     * isSubscribeButtonEnabled and isForceDownload.
     */
    data class PublicationDetails(
        val cid: String?,
        val title: String?,
        val preferredServiceName: String?,
        val isSubscribeButtonEnabled: Boolean,
        val forceDownload: Boolean,
        val editionMode: Boolean,
        val date: String?
    )

    /**
     * Replaced by each loadPublicationDetails; changeSubscription, changeDownloadState and
     * updateFavoriteStatus do nothing while it is null.
     */
    private var publicationDetailsState: Orders.OrderState? = null

    /** Preferred service for this publication. */
    val preferredService: Service?
        get() {
            // Looks up the service named in the details; what a missing name returns is up to the
            // repository.
            return serviceManager.getServiceOrDefault(publicationDetails?.preferredServiceName)
        }

    /** Current order state. */
    val detailsRequest: Orders.OrderState?
        get() = publicationDetailsState

    val publicationDateValue: Date?
        get() = publicationDate

    /**
     * Thumbnail base URL, filled on an io thread by loadBaseUrl.
     */
    var baseUrl: String = ""

    /**
     * Holds event, load and query subscriptions; cleared in onCleared.
     */
    private val disposables = CompositeDisposable()

    private val hubEnabled = true

    private val favoriteAllowed = true

    /**
     * The loaded newspaper; toggleFavorite flips its favorite flag in place.
     */
    val newspaper = MutableLiveData<Newspaper>()
    /**
     * lateinit, assigned in startPublication; reading it before then throws.
     */
    private lateinit var latestIssuesSubject: io.reactivex.subjects.BehaviorSubject<Resource<List<Newspaper>>>

    private val latestIssuesResult = MutableLiveData<Resource<List<Newspaper>>>()
    val supplements = MutableLiveData<List<HubItem.Newspaper>>()
    private val regionalEditions = MutableLiveData<List<HubItem.Newspaper>>()
    /**
     * Holds the order state's isSingleIssue value, written by updateFavoriteStatus.
     */
    private val detailsLoading = MutableLiveData<Boolean>()
    private val subscribeLoading = MutableLiveData<Boolean>()

    private val removeSignal = MutableLiveData<Boolean>()
    private val supplementSuccess = MutableLiveData<Boolean>()

    private val favoriteStatus = MutableLiveData<FavoriteStatus>()
    /**
     * Starts false; setPublicationDetails sets it from the favourites feature flag.
     */
    private val favoriteVisible = MutableLiveData<Boolean>(false)

    private val errorMessage = MutableLiveData<String>()

    /**
     * State of the hub lookup. refreshIfReady starts a lookup only while isIdleOrNull holds for
     * this value, so a loading, successful or failed result blocks later lookups. Success carries
     * the profile id when a latest-news collection exists, otherwise an empty string.
     */
    val messageEvent = MutableLiveData<Resource<String>>()

    /**
     * Set true after subscription info or hot-zone access changes, as a cue to re-read state.
     */
    private val loadingSignal = MutableLiveData<Boolean>()

    /**
     * Receives a service for which ServiceDialogs.canPurchase approved after the payment-declined
     * check.
     */
    private val failedService = MutableLiveData<Service>()

    /**
     * Service picked on screen; startPublication observes it forever to persist the choice and
     * reload the order state.
     */
    private val selectedService = MutableLiveData<Service>()

    private val favoritesRepository = NewspaperFavorites()

    init {
        AppContainer.peekInstance().catalogMetaProvider
    }

    private var newspaperProvider: NewspaperDao = AppContainer.peekInstance().catalogMetaProvider
    private val pendingActions = CompositeDisposable()
    /**
     * Set true whenever latest issues are published to latestIssuesLiveData.
     */
    private val loadingFlag = AtomicBoolean(false)
    /**
     * Read once at construction and used by sortNewspapers, while queryNewspapers reads the same
     * setting from appConfiguration.
     */
    private val sortMode = AppContainer.peekInstance().coreServices.oemBuildParams.publicationDetailsSupplementsSort

    /**
     * The in-flight favorite request, disposed before a new toggle and in onCleared.
     */
    private var disposable: Disposable? = null

    private var serviceObserver: Observer<Service>? = null

    init {
        publicationCid = publicationDetails?.cid
        title = publicationDetails?.title

        // Observers start with an empty resource rather than no value at all.
        latestIssuesLiveData.value = Resource.Empty()

        latestIssuesResult.value = Resource.Empty()
    }

    override fun onCleared() {
        super.onCleared()
        // Removed first because observeForever is not tied to a lifecycle and would keep this view
        // model reachable.
        serviceObserver?.let { selectedService.removeObserver(it) }
        disposables.clear()
        // Hot-zone subscriptions are disposed only under the same flag that startPublication
        // checks before subscribing.
        if (AppContainer.peekInstance().coreServices.featureFlags.isHotspotsEnable) {
            AppContainer.peekInstance().networkProvider.disposeSubscriptions()
        }
        issuesPager?.release()
        // issuesRepository is lazy, so this creates it if nothing used it before.
        issuesRepository.clear()
        disposable?.let {
            it.dispose()
        }
    }

    /** Error message events. */
    val errorMessageEvent: MutableLiveData<String>
        get() = errorMessage

    /**
     * Cancels any pending request, flips the flag optimistically and shows it with the last
     * FavoriteStatus field false, then sends the change on io; completion reposts with that field
     * true. With no newspaper loaded it returns after disposing.
     */
    fun toggleFavorite() {
        disposable?.dispose()

        val item = newspaper.value ?: return
        item.isFavorite = !item.isFavorite

        favoriteStatus.value = FavoriteStatus(
            item.isFavorite,
            item.title ?: "",
            false
        )

        disposable = favoritesRepository
            .setFavorite2(detailsRequest?.service, item, item.isFavorite)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            // Both callbacks run on the io thread, so they post. A failed change puts the flag
            // back, and the button with it.
            .doOnError { throwable ->
                item.isFavorite = !item.isFavorite
                favoriteStatus.postValue(FavoriteStatus(
                    item.isFavorite,
                    item.title ?: "",
                    false
                ))

                errorMessage.postValue(resourcesManager.getString(R.string.error_favorite_update))
            }
            .doOnComplete {
                favoriteStatus.postValue(FavoriteStatus(
                    item.isFavorite,
                    item.title ?: "",
                    true
                ))
            }.subscribe()
    }

    /** Refresh hub data if prerequisites are met. */
    fun refreshIfReady() {
        // The service comes from the details' preferred service, else the account's current one.
        val service = resolveService()

        if (service == null || !messageEvent.value.isIdleOrNull()) {
            return
        }

        fetchProfileCollection(service)
    }

    fun getLatestIssuesResult(): MutableLiveData<Resource<List<Newspaper>>> {
        return latestIssuesResult
    }

    fun getLatestIssues(): MutableLiveData<Resource<List<Newspaper>>> {
        return latestIssuesLiveData
    }

    fun changeSubscription(subscribe: Boolean) {
        // Read before the request so both callbacks use the supplements present when the call was
        // made.
        val hasSupplements = supplements.value?.isNotEmpty() == true
        subscribeLoading.value = true

        // The requested state is written to the order state before the request so the UI flips at
        // once; onError restores it and reports the message.
        publicationDetailsState?.let {
            it.isSingleIssue = subscribe
            updateFavoriteStatus()
            // The second argument is true only when unsubscribing from a publication that has
            // supplements.
            AutoDeliveryManager.deleteAndRefresh(
                it.issueCode,
                !subscribe && hasSupplements,
                it.isSingleIssue,
                false,
                it.service,
                object : AutoDeliveryManager.ResultCallback {
                    override fun onSuccess() {
                        subscribeLoading.value = false
                        // After unsubscribing, success just clears the loading flag; after
                        // subscribing, supplementSuccess fires when supplements exist, else
                        // removeSignal.
                        if (subscribe) {
                            if (hasSupplements) {
                                supplementSuccess.value = true
                            } else {
                                removeSignal.value = true
                            }
                        }
                    }

                    override fun onError(s: String?) {
                        subscribeLoading.value = false
                        it.isSingleIssue = !subscribe
                        updateFavoriteStatus()
                        errorMessage.value = s ?: ""
                    }
                }
            )
        }
    }

    /**
     * When confirmed, sends a request with fixed flags (false, true, true) and signals removal on
     * success; when declined, signals removal at once with no request. If no order state exists, a
     * confirmed call signals nothing.
     */
    fun changeDownloadState(confirmed: Boolean) {
        if (confirmed) {
            publicationDetailsState?.let {
                AutoDeliveryManager.deleteAndRefresh(
                    it.issueCode,
                    false,
                    true,
                    true,
                    it.service,
                    object : AutoDeliveryManager.ResultCallback {
                        override fun onSuccess() {
                            removeSignal.value = true
                        }

                        override fun onError(s: String?) {
                            errorMessage.value = s ?: ""
                        }
                    })
            }
        } else {
            removeSignal.value = true
        }
    }

    fun getLoadingSignal(): MutableLiveData<Boolean> = loadingSignal

    fun getSelectedService(): MutableLiveData<Service> = selectedService

    fun getFailedService(): MutableLiveData<Service> = failedService

    fun getIssuesPager(): IssuesPager? = issuesPager

    /** Set the publication details for this view model entry. */
    fun setPublicationDetails(details: PublicationDetails) {
        // Only the first details are kept, so a second call does not reload the publication.
        if (publicationDetails == null) {
            publicationDetails = details
            publicationCid = details.cid
            title = details.title
            loadPublication()

            favoriteVisible.value = appConfiguration.featureFlags.isFavouriteEnabled
        }
    }

    /** Loads the publication by cid, or the latest issue of the current service when no cid is known. */
    fun loadPublication() {
        // Branching on the cid: a known cid starts the publication directly, an unknown one waits
        // for the latest-issue-dates result.
        val cid = publicationCid
        if (cid != null) {
            startPublication(cid)
        } else {
            loadLatestIssueDates()
        }
    }

    fun reloadIssues() {
        // Both the service and the cid are forced with !!, so this needs setPublicationDetails to
        // have run and a service to resolve.
        val service = resolveService()!!
        val cid = publicationCid!!
        issuesRepository.refresh(service to cid)
    }

    /** Favorite button status. */
    fun getFavoriteStatus() = favoriteStatus

    fun getFavoriteVisible() = favoriteVisible

    fun getHubEnabled() = hubEnabled

    fun isFavoriteAllowed() = favoriteAllowed

    /** True when the subscribe button is enabled for the publication. */
    fun isSubscribeButtonEnabled() = publicationDetails!!.isSubscribeButtonEnabled

    fun isForceDownload() = publicationDetails!!.forceDownload

    /** Subscription action in progress. */
    fun getSubscribeLoading(): MutableLiveData<Boolean> = subscribeLoading

    fun getDetailsLoading(): MutableLiveData<Boolean> = detailsLoading

    fun getRemoveSignal(): MutableLiveData<Boolean> = removeSignal

    fun getSupplementSuccess(): MutableLiveData<Boolean> = supplementSuccess

    /**
     * Returns true only when none of the access grounds holds: free-app build, hot-zone bundle
     * access, free newspaper, trial, a premium plan with positive duration, a subscription, or any
     * configured sample-issue cid. A paid newspaper with no plan, in a non-free build with no
     * sample cids, returns true.
     */
    fun isDownloadAllowed(): Boolean {
        val details = publicationDetailsState?.serviceInfo
        val autoDownloadSetting = appConfiguration.oemBuildParams.isFreeApp
        val isFreeNewspaper = newspaper.value?.isFree == true
        val isSingleIssuePlan = details?.trial == true
        // Both parts are needed: a premium plan with zero duration does not count.
        val hasTitlePlan = details?.premium == true && details.duration > 0

        val cidList = mutableListOf<String>(publicationCid!!)
        val newspaper = newspaper.value
        if (newspaper != null && newspaper.hasDifferentParent()) {
            cidList.add(0, newspaper.parentCid!!)
        }

        details?.products?.forEach {
            if (bundle != null) throw NullPointerException()
        }
        if (bundle != null) throw NullPointerException()
        if (bundle != null) throw NullPointerException()
        val hasEditionPlan = details?.subscribed == true

        val hasExtraCids = appConfiguration.oemBuildParams.sampleIssuesCids.isNotEmpty()

        return !(autoDownloadSetting || hasBundleAccess || isFreeNewspaper || isSingleIssuePlan ||
                hasTitlePlan || hasEditionPlan || hasExtraCids)
    }

    /** Regional editions. */
    fun getRegionalEditions(): MutableLiveData<List<HubItem.Newspaper>> = regionalEditions

    private fun runWhenReady(action: () -> Unit) {
        if (bundle != null) {
            pendingActions.clear()
            throw NullPointerException()
        }
        action()
    }

    /**
     * Builds an all-items filter scoped to the given parent and its service, queries the catalog,
     * sorts and wraps the results. Errors become an empty list so the zip in openLatestIssues
     * still emits.
     */
    private fun queryNewspapers(
        newspaperArg: Newspaper,
        source: SupplementSource,
    ): Single<List<HubItem.Newspaper>> {
        // When hidden, no query runs and both lists end up empty.
        if (isSupplementsHidden) return Single.just(emptyList())

        val isRegional: Boolean
        val filter: NewspaperFilter = createAllFilter().apply {
            when (source) {
                SupplementSource.SUPPLEMENTS -> {
                    isRegional = false
                    parentItem = newspaperArg
                }

                SupplementSource.REGIONAL_EDITIONS -> {
                    isRegional = true
                    parentForEditions = newspaperArg
                }
            }

            // The service is set only if the newspaper names one and the account resolves it.
            newspaperArg.serviceName
                ?.let { AppContainer.peekInstance().account.getServiceOrDefault(it) }
                ?.let { setService(it) }


            // The Default setting maps to catalog order, any other setting to rate.
            sort = (
                if (appConfiguration.oemBuildParams.publicationDetailsSupplementsSort == AppConfig.SortOrder.Default) {
                    NewspaperFilter.SortOrder.Order
                } else {
                    NewspaperFilter.SortOrder.Rate
                }
            )
        }

        return AppContainer.peekInstance().catalogMetaProvider
            .observeNewspapers(filter)
            .map { items -> sortNewspapers(items) }
            .map { items -> toHubItems(isRegional, items) }
            .onErrorReturn { emptyList() }
    }

    private fun sortNewspapers(
        newspapers: List<Newspaper>
    ): List<Newspaper> {
        // Partner-store builds sort by order number whatever sortMode says.
        return if (AppContainer.peekInstance().coreServices.appBuild.isPartnerStoreBuild) {
            newspapers.sortedWith(NewspaperDao.OrderNumComparator())
        } else {
            when (sortMode) {
                AppConfig.SortOrder.Default ->
                    newspapers.sortedWith(NewspaperDao.OrderNumComparator())

                // Keeps the first item in place and sorts the rest by featured date, ties by order
                // number: for [A, B, C], if the comparator puts C before B, the result is [A, C,
                // B]. On an empty list first() throws, and onErrorReturn in queryNewspapers turns
                // that into an empty list.
                AppConfig.SortOrder.Date ->
                    listOf(newspapers.first()) + newspapers
                        .drop(1)
                        .sortedWith(
                            NewspaperDao.FeaturedDateComparator().then(NewspaperDao.OrderNumComparator())
                        )

                else ->
                    newspapers.sortedWith(
                        NewspaperDao.CidPreferenceComparator().then(NewspaperDao.OrderNumComparator())
                    )
            }
        }
    }

    /**
     * Every item shows its title and no download button; dates appear only for regional editions.
     */
    private fun toHubItems(
        isRegional: Boolean,
        newspapers: List<Newspaper>
    ): List<HubItem.Newspaper> =
        newspapers.map {
            HubItem.Newspaper(it, showTitle = true, showDate = isRegional, showDownload = false)
        }

    private fun resolveService(): Service? {
        val fromPublication = preferredService
        if (fromPublication != null) {
            return fromPublication
        }

        return AppContainer.peekInstance().account.currentService
    }

    /**
     * Builds a fresh order state. The service is the on-screen selection, else resolveService;
     * subscription info comes from the service's payment method when present, otherwise from a
     * status fetch; the single-issue flag is true when an auto-delivery subscription exists for
     * the cid. It then starts the payment-declined check.
     */
    private fun loadPublicationDetails(cid: String) {
        val state = Orders.OrderState()
        state.issueCode = cid
        state.service = selectedService.value ?: resolveService()

        if (state.service.paymentMethod == null) {
            state.serviceInfo = SubscriptionApi.fetchSubscriptionStatus(state.service)
        } else {
            state.serviceInfo = state.service.paymentMethod
        }
        state.isSingleIssue = AutoDeliveryManager.findSubscription(state.issueCode, state.service) != null
        loadSubscription(state.service)
        // Assigned after all fields are filled, replacing the previous state.
        publicationDetailsState = state
    }

    /**
     * Can run more than once for one view model, for example from handleLatestIssues after
     * loadPublication.
     */
    private fun startPublication(cid: String) {
        issuesPager?.release()
        issuesPager = IssuesPager(cid, issuesRepository)

        // Keyed by service and cid, the same key refreshLatest uses.
        latestIssuesSubject = issuesRepository.obtainLatestIssuesSubject(resolveService()!! to cid)

        // A newspaper change reloads the newspaper, its masthead and the latest issues.
        disposables.add(
            RxBus.getInstance().ofType(NewspaperChangedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { loadNewspaperAndMastheadFor(cid) }
        )
        disposables.add(
            RxBus.getInstance().ofType(ServiceEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { refreshService() }
        )
        // Profile, authorization and bundle events each rebuild the order state, refetch
        // subscription info and re-emit the single-issue flag.
        disposables.add(
            RxBus.getInstance().ofType(ProfileChangedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { changedProfile ->
                    loadPublicationDetails(cid)
                    refreshService()
                    updateFavoriteStatus()
                }
        )
        disposables.add(
            RxBus.getInstance().ofType(ServiceAuthorizedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { changedService ->
                    loadPublicationDetails(cid)
                    refreshService()
                    updateFavoriteStatus()
                }
        )
        disposables.add(
            RxBus.getInstance().ofType(BundlesUpdatedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { bundlesUpdated ->
                    loadPublicationDetails(cid)
                    refreshService()
                    updateFavoriteStatus()
                }
        )

        if (bundle != null) throw NullPointerException()

        disposables.add(
            latestIssuesSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { latestIssuesResult.postValue(it) }
        )

        // The base URL loads on io; onErrorComplete swallows its errors so the newspaper and
        // masthead still load when the thumbnail URL fetch fails.
        disposables.add(
            loadLatestIssuesTask()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    loadNewspaperAndMastheadFor(cid)
                }
        )

        if (AppContainer.peekInstance().coreServices.featureFlags.isHotspotsEnable) {
            disposables.add(AppContainer.peekInstance().networkProvider.subscribe(hotzoneListener))
        }

        loadPublicationDetails(cid)

        updateFavoriteStatus()

        // Seeded with the current service so a first delivery of an equal value does not trigger a
        // reload.
        var lastSelectedService = resolveService()
        serviceObserver = Observer<Service> { newService ->
            if (newService != lastSelectedService) {
                lastSelectedService = newService

                // The choice is persisted per cid, under a key built from the cid, as the service
                // id.
                AppContainer.peekInstance().userProvider.preferences.edit()
                    .putLong("Order-PreferService-$cid", newService.id)
                    .apply()

                loadPublicationDetails(cid)
                refreshService()
                updateFavoriteStatus()
            }
        }
        serviceObserver?.let { selectedService.observeForever(it) }
    }

    private fun loadLatestIssueDates() {
        // Without a current service nothing loads.
        val service = AppContainer.peekInstance().account.currentService ?: return

        val filter = NewspaperFilter(NewspaperFilter.Mode.LatestIssueDates, "", NewspaperFilter.SortOrder.Date)
        filter.setService(service)

        // The same handler serves a result returned at once and the later callback, so each
        // successful non-empty result starts the publication.
        val latestIssues = CatalogLoader().loadNewspapers(filter) { handleLatestIssues(it) }
        if (latestIssues != null) {
            handleLatestIssues(latestIssues)
        }
    }

    private fun loadLatestIssuesTask(): Completable {
        return Completable.fromAction {
            loadBaseUrl()
        }
    }

    /**
     * Blocks on the thumbnail URL fetch, so it has to run off the main thread, as the io scheduler
     * in startPublication arranges.
     */
    private fun loadBaseUrl() {
        resolveService()?.let { service ->
            baseUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet()
        }
    }

    private fun refreshLatest(cid: String) {
        // Without a resolvable service no issues are loaded or handled.
        val service = resolveService() ?: return

        val key = service to cid
        val latestIssues = issuesRepository.getLatestIssuesValue(key)

        val list = latestIssues.data
        // A cached list is handled at once. Otherwise the first page loads unless a load is already
        // in flight (the calendar's IssuesPager starts one), and its first result is handled.
        // Only successful results are handled.
        if (!list.isNullOrEmpty()) {
            handleNewspapers(latestIssues)
        } else {
            issuesRepository.loadFirstPage(key) { news ->
                if (news.isLoaded()) {
                    handleNewspapers(news)
                }
            }
        }
    }

    /**
     * Zips the catalog newspaper with its masthead; masthead failures become an empty Optional so
     * the newspaper still loads without one. A found newspaper is published, resets the favorite
     * status and leads on to the latest issues.
     */
    private fun loadNewspaperAndMastheadFor(cid: String) {
        val disposable: Disposable = Single.zip(
                newspaperProvider.observeFirstByCid(cid),
                CatalogApi3.getMastheads(resolveService(), cid)
                    .map { mh -> Optional.of(mh) }
                    .onErrorReturn { Optional.empty() },
                BiFunction<Optional<Newspaper>, Optional<Masthead>, Optional<Newspaper>> { newspaper, masthead ->
                    newspaper.value?.setMasthead(masthead.value)
                    // The masthead is attached in place; an empty newspaper Optional passes
                    // through unchanged.
                    newspaper
                }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { newspaper, _ ->
                if (newspaper != null) {
                    // The value is null when the zip failed, for example on a newspaper lookup
                    // error, and then nothing is updated.
                    val loadedNewspaper = newspaper.value
                    if (loadedNewspaper != null) {
                        this.newspaper.value = loadedNewspaper

                        favoriteStatus.value = FavoriteStatus(
                            loadedNewspaper.isFavorite,
                            loadedNewspaper.title ?: "",
                            false
                        )

                        refreshLatest(cid)
                    }
                }
            }
        disposables.add(disposable)
    }

    private fun fetchProfileCollection(service: Service) {
        // With the hub feature off, messageEvent keeps its value and no lookup starts.
        if (!isHubFeatureEnabled) {
            return
        }

        // Chain: owner profile id, then its collections, then the profile id or an empty string,
        // delivered as Success; any failure becomes a failed resource built with the resource
        // helper.
        val disposable: Disposable = fetchProfileId(
            service
        )
            .doOnSubscribe {
                // Subscribed on the io thread (subscribeOn below), so this posts.
                messageEvent.postValue(Resource.Loading())
            }
            .flatMap { profileId ->
                loadLatestNews(
                    service,
                    profileId
                )
            }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ profileId ->
                messageEvent.postValue(Resource.Success(profileId))
            }, { throwable ->
                messageEvent.postValue(throwable.toFailedResultWithManager(resourcesManager))
            })

        disposables.add(disposable)
    }

    /**
     * Asks the catalog for the owner of the publication and keeps its profile id; needs
     * publicationCid set.
     */
    private fun fetchProfileId(service: Service): Single<String> {
        return CatalogApi3.getPublicationOwner(service, publicationCid!!)
            .map { it.profileId }
    }

    private fun loadLatestNews(
        service: Service,
        profileId: String
    ): Single<String> {
        // Fetches the profile's collections and parses the JSON array with filtering on before
        // searching it.
        return CollectionApi.getUserCollections(
            service,
            profileId,
            true
        )
            .map { jsonElement ->
                CollectionList.fromJsonFiltered(
                    jsonElement.asJsonArray,
                    true
                )
            }
            .map { collections ->
                findLatestNewsProfile(
                    profileId,
                    collections
                )
            }
    }

    private fun findLatestNewsProfile(
        profileId: String,
        collections: CollectionList
    ): String {
        // Only the first match counts, so duplicate latest-news collections change nothing.
        val latestNewsCollection = collections.firstOrNull { collection ->
            collection.id == "latest-news"
        }

        return if (latestNewsCollection != null) profileId else ""
    }

    private fun handleLatestIssues(latestIssues: Resource<List<Newspaper>>) {
        // Loading, failed or empty results are ignored; only the first item's cid is used.
        if (latestIssues is Resource.Success) {
            val content = latestIssues.value
            if (!content.isNullOrEmpty()) {
                val cid = content.first().cid
                publicationCid = cid

                startPublication(cid!!)
            }
        }
    }

    private fun handleNewspapers(newspapers: Resource<List<Newspaper>>?) {
        val list = newspapers?.data
        // Null or empty lists stop here, so openLatestIssues sees only non-empty lists.
        if (!list.isNullOrEmpty()) {
            openLatestIssues(list)
        }
    }

    /**
     * Fetches subscription info for the selected or resolved service and writes it into the
     * current order state, if one exists when the result arrives.
     */
    private fun refreshService() {
        val primaryService = selectedService.value ?: resolveService()

        disposables.add(
            SubscriptionApi
                .getSubscriptionStatusSingle(primaryService)
                .subscribe { info ->
                    detailsRequest?.serviceInfo = info
                    // On the io thread (getSubscriptionStatusSingle), so it posts.
                    loadingSignal.postValue(true)
                }
        )
    }

    /**
     * Publishes the order state's single-issue flag to detailsLoading; nothing happens without an
     * order state.
     */
    private fun updateFavoriteStatus() {
        publicationDetailsState?.let { state ->
            detailsLoading.value = state.isSingleIssue
        }
    }

    /**
     * Reads editionMode; needs publicationDetails set.
     */
    private fun isSubscribed(): Boolean = publicationDetails!!.editionMode

    /**
     * Checks whether a payment was declined for the service and posts it to failedService when
     * canPurchase approves for that result.
     */
    private fun loadSubscription(
        service: Service
    ) {
        disposables.add(
            SubscriptionApi.hasPaymentDeclined(
                service
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isFailed ->
                    if (ServiceDialogs.canPurchase(service, isFailed)) {
                        failedService.postValue(service)
                    }
                }
        )
    }

    /**
     * Does nothing until a newspaper is loaded. In edition mode the issues are published right
     * away; otherwise supplements and regional editions are queried together and both lists are
     * set before the issues, so observers of the issues see current lists.
     */
    private fun openLatestIssues(latestIssues: List<Newspaper>) {
        val newspaper = newspaper.value ?: return

        if (isSubscribed()) {
            runWhenReady {
                loadingFlag.set(true)
                latestIssuesLiveData.value = Resource.Success(latestIssues)
            }
        } else {
            disposables.add(
                Single.zip(
                    queryNewspapers(
                        newspaperArg = newspaper,
                        source = SupplementSource.SUPPLEMENTS,
                    ),
                    queryNewspapers(
                        newspaperArg = newspaper,
                        source = SupplementSource.REGIONAL_EDITIONS,
                    ),
                    BiFunction<List<HubItem.Newspaper>, List<HubItem.Newspaper>, Pair<List<HubItem.Newspaper>, List<HubItem.Newspaper>>> { supplements, regional ->
                        supplements to regional
                    },
                ).observeOn(AndroidSchedulers.mainThread()).subscribe { (newSupplements, newRegionalEditions) ->
                    supplements.value = newSupplements

                    regionalEditions.value = newRegionalEditions

                    runWhenReady {
                        loadingFlag.set(true)
                        latestIssuesLiveData.value = Resource.Success(latestIssues)
                    }
                }
            )
        }

        // Runs right after the queries start, so the hub lookup does not wait for supplements.
        refreshIfReady()
    }

}
