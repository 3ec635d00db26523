/*
 * Shows the publications hub, either as the home tab or as the explore tab depending on the
 * IS_HOME argument. onCreateView injects dependencies, builds the view model, wires the toolbar,
 * list, pull-to-refresh and ad banners, starts the LiveData observers and then consumes the launch
 * arguments. Each launch argument is removed from args once read, and applyHubArguments runs again
 * every time loading finishes, turning whatever is left into catalog filters and navigations. The
 * list adapter is created lazily on the first pre-draw so it knows the list's measured width, and
 * a layout listener keeps that width current. onAttach and onDetach register and unregister a
 * listener on the activity router's controller changes.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.evsanor.pressreader.android.article.DialogWrapperController
import com.evsanor.pressreader.android.article.EmptyController
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ads.AdItem
import com.evsanor.pressreader.android.core.ads.BannerPlacement
import com.evsanor.pressreader.android.core.ads.BannerPosition
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import com.evsanor.pressreader.android.permissions.PermissionHelper
import com.evsanor.pressreader.android.personalization.PersonalizationNavigator
import com.evsanor.pressreader.android.personalization.PremiumTrialController
import com.evsanor.pressreader.android.personalization.banner.PersonalizationBannerController
import com.evsanor.pressreader.android.publications.adapter.PublicationsHubAdapter
import com.evsanor.pressreader.android.publications.model.CidFilter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.PubHubConfiguration
import com.evsanor.pressreader.android.publications.view.PublicationsFilterView
import com.evsanor.pressreader.android.publications.view.PublicationsHeaderView
import com.evsanor.pressreader.android.publications.view.PublicationsToolbar
import com.evsanor.pressreader.android.publicationshub.R
import com.evsanor.pressreader.android.catalog.navigation.CatalogNavigator
import com.evsanor.pressreader.android.search.viewmodel.PublicationsHubViewModel
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.NavigationTarget
import com.evsanor.pressreader.android.view.SearchView
import com.evsanor.pressreader.android.view.SwipeRefreshLayoutEx
import com.evsanor.pressreader.android.view.bindStatus
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PublicationsHubViewController(bundle: Bundle?) : PublicationsBaseController(bundle) {

    /**
     * Both are lateinit, so reading them before assignment throws; onCreateView reads them right
     * after the injector call.
     */
    lateinit var adViewFactory: AdViewFactory
    lateinit var viewModelProvider: ViewModelProvider.Factory
    /**
     * Assigned only in onCreateView; the change listener, title and getViewModel all read it, so
     * they must not run before a view has been created.
     */
    private lateinit var publicationsViewModel: PublicationsHubViewModel

    /**
     * Intent extras become this controller's args; a null intent gives a null bundle, the same as
     * the no-argument constructor.
     */
    constructor(intent: Intent?) : this(intent?.extras)
    constructor() : this(null as Bundle?)

    private var trialDialog: PremiumTrialController? = null
    private val config: AppConfig = AppContainer.peekInstance().coreServices
    /**
     * Drives the home/explore split: toolbar title and search, nav-bar item, web banner target,
     * hub configuration and the view model's isExplorerMode.
     */
    private val isHome: Boolean = args.containsKey("IS_HOME") && args.getBoolean("IS_HOME")

    private var swipeRefresh: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: PublicationsHubAdapter? = null
    /**
     * Kept so onDestroyView can remove exactly the listener that setupRecyclerView added.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener? = null
    /**
     * Registered on the activity router, so it sees transitions between any controllers on that
     * router, not only those involving this one.
     */
    private val controllerChangeListener: ControllerChangeHandler.ControllerChangeListener = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            // When the personalization banner dialog is the controller being left, the view
            // model's local store is reset.
            if (from is DialogWrapperController && from.controller is PersonalizationBannerController) {
                publicationsViewModel.resetLocalStore()
            }
            // Returning from publication details to an empty controller reloads the web content
            // banner with the same home/explore target that onAttach uses.
            if (from is PublicationDetailsController && to is EmptyController) {
                if (config.isWebContentBannerEnabled()) {
                    view?.findViewById<PublicationsToolbar>(R.id.publications_toolbar)?.let {
                        it.webViewBanner?.loadWith(if (isHome) NavigationTarget.HOME else NavigationTarget.EXPLORE)
                    }
                }
            }
        }

        override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
        }
    }

    /**
     * Order matters: injection supplies viewModelProvider before the view model is built,
     * setupViews creates the list, swipe view and toolbar before the observers that touch them,
     * and arguments are read last.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        PublicationsViewInjector.component.injectPublicationsHub(this)
        publicationsViewModel = ViewModelProvider(viewModelStore, viewModelProvider).get(PublicationsHubViewModel::class.java)
        publicationsViewModel.isExplorerMode = isHome

        val view = inflater.inflate(R.layout.publications_hub, container, false) as ViewGroup

        setupViews(view)

        observeViewModel()

        (AppContainer.peekInstance().languageState
            .getAdUnit(BannerPlacement.EXPLORE, BannerPosition.TOPFIXED) as AdItem.StandardAdUnit?)?.let {
            // A banner is added only when the language state has an EXPLORE top-fixed ad unit; a
            // null unit skips it. activity!! requires the controller to be attached to an
            // activity.
            view.findViewById<FrameLayout>(R.id.top_banner_container).addView(adViewFactory.buildBanner(activity!!, it))
        }

        (AppContainer.peekInstance().languageState
            .getAdUnit(BannerPlacement.EXPLORE, BannerPosition.BOTTOM) as AdItem.StandardAdUnit?)?.let {
            // The callback receives the loaded ad size and sets the list's bottom padding to it,
            // converted by DisplayUtils.dpToPx, so the last rows can scroll clear of the bottom
            // banner.
            view.findViewById<FrameLayout>(R.id.bottom_banner_container).addView(adViewFactory.buildBanner(activity!!, it, { _, adSize ->
                view.findViewById<RecyclerView>(R.id.publications_sections).run {
                    setPadding(paddingStart, paddingTop, paddingEnd, DisplayUtils.dpToPx(adSize))
                }
            }))
        }

        loadArguments()
        return view
    }

    /**
     * Arguments live in the controller's args bundle, which outlives the view, so each key is
     * removed once read to keep a recreated view from replaying it.
     */
    private fun loadArguments() {
        val restorePath = args.getString("trial_path")
        if (restorePath != null) args.remove("trial_path")
        if (restorePath != null) {
            handleTrialPath(restorePath)
        }

        // A missing key reads as false; the key is removed whether or not it was set.
        val reloadRequested = args.getBoolean("reloadCatalog")
        args.remove("reloadCatalog")
        // Reloading starts a load; applyHubArguments then runs from the loadingLiveData observer
        // once loading turns false.
        if (reloadRequested) {
            reloadCatalog()
        } else {
            applyHubArguments()
        }
    }

    /**
     * With the new payment flow the path is ignored and the themed fallback opens with is_long
     * set. Otherwise trial eligibility is fetched behind a progress dialog and,
     * case-insensitively, "premiumtrial-details" pushes the default home and "premiumtrial-try"
     * starts the trial dialog; any other path does nothing, and the response itself is not
     * inspected.
     */
    private fun handleTrialPath(path: String) {
        if (config.featureFlags.isNewPaymentFlowEnabled) {
            val router = activityRouter
            val bundle = Bundle().apply { putBoolean("is_long", true) }
            AppContainer.peekInstance().themeHolder.openWithFallback(router, bundle)
        } else {
            // The subscription is held in disposables so it is released with the rest of the
            // controller's subscriptions.
            disposables.add(
                TrialEligibilityApi(AppContainer.peekInstance().account).trialEligibility
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(ProgressDialogObserver(activity))
                    .subscribe { _: TrialEligibilityResponse ->
                        when {
                            "premiumtrial-details".equals(path, true) -> AppContainer.peekInstance().themeHolder.pushDefaultHome(router)
                            "premiumtrial-try".equals(path, true) -> {
                                // Any earlier trial dialog is disposed first, so at most one is
                                // held in trialDialog.
                                dismissTrialDialog()
                                trialDialog = PremiumTrialController(activity)
                                    .setSuccessListener {
                                        // A successful trial schedules a section refresh so the
                                        // hub reflects the new state.
                                        publicationsViewModel.scheduleSectionRefresh()
                                    }
                                    .start()
                            }
                        }
                    }
            )
        }
    }

    /**
     * Disposes the current trial dialog and clears the reference; does nothing when none is shown.
     */
    private fun dismissTrialDialog() {
        trialDialog?.apply {
            dispose()
            trialDialog = null
        }
    }

    /**
     * The layout listener is removed before the list reference is dropped, and the adapter is
     * cleared so the next view gets a fresh adapter sized to its own width.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        dismissTrialDialog()
        recyclerView?.removeOnLayoutChangeListener(layoutChangeListener)
        layoutChangeListener = null
        recyclerView = null
        adapter = null
    }

    override fun getViewModel(): PublicationsHubViewModel = publicationsViewModel

    override val title: String?
        get() = publicationsViewModel.getCategoryTitle()

    /**
     * Undoes the registration made in onAttach so the listener does not outlive the attached view.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        activityRouter?.removeChangeListener(controllerChangeListener)
    }

    /**
     * The request code and results are not examined. If fine location is now granted, or
     * hasLocationPermission returns false, premium is set to false and a section refresh is
     * scheduled.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PermissionHelper.isPermissionGranted(AppContainer.peekInstance().appContext, "android.permission.ACCESS_FINE_LOCATION") || !hasLocationPermission()) {
            publicationsViewModel.premiumLiveData.value = false
            publicationsViewModel.scheduleSectionRefresh()
        }
    }

    /**
     * Configuration choice: SDK mode with the catalog enabled and not home gives oem_explorer; SDK
     * mode otherwise gives oem_home; outside SDK mode it is default. Here it only decides whether
     * supplements are skipped in the single-service query.
     */
    private fun applyHubArguments() {
        val appConfig = AppContainer.peekInstance().coreServices
        val hubConfiguration: PubHubConfiguration = when {
            appConfig.appMode.isSdkMode && appConfig.navigationOptions.isCatalogEnabled && !isHome -> PubHubConfiguration.oem_explorer
            appConfig.appMode.isSdkMode && (!appConfig.navigationOptions.isCatalogEnabled || isHome) -> PubHubConfiguration.oem_home
            else -> PubHubConfiguration.default
        }

        // Each key is read once and removed, so on later calls (after every finished load) these
        // are all null and only the single-service fallback can act.
        val cidFilter = args.getString("issue_cid")
        if (cidFilter != null) args.remove("issue_cid")
        val countryFilter = args.getString("countrycode")
        if (countryFilter != null) args.remove("countrycode")
        val regionFilter = args.getString("region")
        if (regionFilter != null) args.remove("region")
        val languageFilter = args.getString("language_iso_code")
        if (languageFilter != null) args.remove("language_iso_code")
        val categoryFilter = args.getString("category")
        if (categoryFilter != null) args.remove("category")
        val publicationTypeFilter = args.getString("publication_type")
        if (publicationTypeFilter != null) args.remove("publication_type")
        val searchFilter = args.getString("search_text")
        if (searchFilter != null) args.remove("search_text")
        val filterArgument = args.getParcelable<Parcelable>("filter")
        if (filterArgument != null) args.remove("filter")
        // A parcelable of any other type is dropped, although its key has already been removed.
        val filter = filterArgument as? NewspaperFilter
        val parsingSequence = args.getStringArray("sequence")
        if (parsingSequence != null) args.remove("sequence")

        val documentId = args.getString("document_id")
        if (documentId != null) args.remove("document_id")

        val filters = ArrayList<NewspaperFilter>()

        val services = AppContainer.peekInstance().account.allServices
        // Publications of the only service, when exactly one is available
        val singleServicePublications: List<Publication>? =
            if (services.isNotEmpty() && AppContainer.peekInstance().catalogMetaProvider.countForServices(services) == 1) {
                val allFilter = createAllFilter()
                allFilter.skipSupplements = hubConfiguration.items.firstOrNull()?.cidFilter !is CidFilter.All
                allFilter.skipSupplementsSelection = hubConfiguration.items.firstOrNull()?.cidFilter !is CidFilter.All
                allFilter.services = services
                AppContainer.peekInstance().catalogMetaProvider.queryList(allFilter)
            } else null

        // document_id must parse as an Int or toInt throws; mainHost!! requires a host. When
        // list_index is present the position call runs, and the by-id call runs in both cases.
        if (documentId != null) {
            val documentPosition = args.getString("list_index")
            if (documentPosition != null) args.remove("list_index")
            if (documentPosition != null) {
                publicationsViewModel.openDocumentAtPosition(documentId.toInt(), documentPosition, mainHost!!)
            }
            publicationsViewModel.openDocumentById(documentId.toInt(), mainHost!!)
        }

        // Filter chaining starts only when at least one of the string arguments is non-empty.
        if (!cidFilter.isNullOrEmpty() || !countryFilter.isNullOrEmpty() || !regionFilter.isNullOrEmpty() || !languageFilter.isNullOrEmpty() ||
            !searchFilter.isNullOrEmpty() || !categoryFilter.isNullOrEmpty() || !publicationTypeFilter.isNullOrEmpty()
        ) {
            var argumentParsingSequence = parsingSequence
            if (argumentParsingSequence == null || argumentParsingSequence.isEmpty()) {
                // Default order of the chain when no sequence, or an empty one, was passed.
                argumentParsingSequence = arrayOf("issue_cid", "countrycode", "region", "language_iso_code", "category", "publication_type", "search_text")
            }
            // Each step starts from a clone of the last accepted filter, or from a fresh
            // all-filter with the account's services and every NewspaperDao column. Example:
            // countrycode=ca then category=sports gives filter one with the country, then filter
            // two with country and category. A rejected step is discarded and the next step builds
            // on the previous accepted filter again.
            for (nextFilter in argumentParsingSequence) {
                val buildFilter = if (filters.isEmpty()) createAllFilter().also {
                    it.services = services
                    it.columns = NewspaperDao.COLUMNS.toList()
                } else {
                    filters[filters.size - 1].clone()
                }
                val isApplied: Boolean = when (nextFilter) {
                    "issue_cid" -> {
                        // With no cid argument this sets null and the step reports not applied.
                        buildFilter.cid = cidFilter
                        !buildFilter.cid.isNullOrEmpty()
                    }
                    "countrycode" -> {
                        // The code is trimmed of spaces and control characters and lowercased with
                        // the default locale before lookup; an unknown code leaves country unset,
                        // so the step fails.
                        if (!countryFilter.isNullOrEmpty()) {
                            CountryInfo.findById(null, countryFilter.trim { it <= ' ' }.lowercase(Locale.getDefault()))?.let {
                                buildFilter.country = it
                                buildFilter.title = it.name
                                buildFilter.path = "country.${it.isoCode}"
                            }
                        }
                        buildFilter.country != null
                    }
                    "region" -> {
                        // If the current filter has exactly one region, that region's sub-regions
                        // are searched instead; a match is by name or category id, ignoring case,
                        // and the first match wins.
                        var regions = AppContainer.peekInstance().catalogMetaProvider
                            .getCategories(buildFilter, true)
                        if (regions.size == 1) {
                            val copy = buildFilter.clone()
                            copy.region = regions[0]
                            regions = AppContainer.peekInstance().catalogMetaProvider.getCategories(copy, true)
                        }
                        for (c in regions) {
                            if (regionFilter.equals(c.name, ignoreCase = true) ||
                                regionFilter.equals(c.categoryId, ignoreCase = true)) {
                                buildFilter.region = c
                                buildFilter.title = c.displayName
                                buildFilter.path = "region.${c.slug}"
                                break
                            }
                        }
                        buildFilter.region != null
                    }
                    "language_iso_code" -> {
                        if (!languageFilter.isNullOrEmpty()) {
                            // The language is built straight from the trimmed code without a
                            // catalog lookup, so the step always applies when a code is given;
                            // only the query check below can reject it.
                            val language = LanguageInfo("", languageFilter.trim { it <= ' ' })
                            buildFilter.language = language
                            buildFilter.title = language.name
                            buildFilter.path = "language.${language.isoCode}"
                        }
                        buildFilter.language != null
                    }
                    "category" -> {
                        if (!categoryFilter.isNullOrEmpty()) {
                            // Categories are searched from a fresh all-filter, not the chained
                            // one, so the match does not depend on earlier steps.
                            for (c in AppContainer.peekInstance().catalogMetaProvider.getCategories(createAllFilter())) {
                                if (categoryFilter.equals(c.name, ignoreCase = true) || categoryFilter.equals(c.categoryId, ignoreCase = true)) {
                                    buildFilter.category = c
                                    buildFilter.title = c.displayName
                                    buildFilter.path = "category.${c.slug}"
                                    break
                                }
                            }
                        }
                        buildFilter.category != null
                    }
                    "search_text" -> {
                        // A non-empty keyword applies; null or empty fails.
                        buildFilter.filterKeyword = searchFilter
                        !buildFilter.filterKeyword.isNullOrEmpty()
                    }
                    "publication_type" -> when {
                        // Only "magazines" and "newspapers", ignoring case, are accepted; any
                        // other value, and any unknown name in the sequence, fails the step.
                        publicationTypeFilter.isNullOrEmpty() -> false
                        publicationTypeFilter.equals("magazines", true) -> {
                            buildFilter.type = Publication.PublicationType.Magazine
                            buildFilter.title = AppContainer.peekInstance().appContext.getString(R.string.magazines)
                            buildFilter.path = "magazines"
                            true
                        }
                        publicationTypeFilter.equals("newspapers", true) -> {
                            buildFilter.type = Publication.PublicationType.Newspaper
                            buildFilter.title = AppContainer.peekInstance().appContext.getString(R.string.newspapers)
                            buildFilter.path = "newspapers"
                            true
                        }
                        else -> false
                    }
                    else -> false
                }
                // Check buildFilter validity before adding it
                if (isApplied && AppContainer.peekInstance().catalogMetaProvider.queryList(buildFilter).isNotEmpty()) {
                    // The filter is kept only if the catalog returns at least one publication for
                    // it, so no step leads to an empty list.
                    filters.add(buildFilter)
                }
            }
        }

        // argument has priority
        if (filter != null) {
            // A parcelable filter replaces the whole chain; if it matches nothing, filters ends
            // empty and the single-service fallback is tried.
            filters.clear()
            if (AppContainer.peekInstance().catalogMetaProvider.queryList(filter).isNotEmpty()) {
                filters.add(filter)
            }
        }

        // Every accepted filter is opened in turn. A keyword filter opens search with a fresh
        // filter carrying only the keyword, so chained country or category parts are dropped; a
        // filter with a cid opens its issues; any other opens the filter screen.
        if (filters.isNotEmpty()) {
            for (f in filters) {
                val keyword = f.filterKeyword
                if (!keyword.isNullOrEmpty()) {
                    val finalFilter = createAllFilter()
                    finalFilter.filterKeyword = keyword
                    openSearchFilter(finalFilter, null)
                } else if (f.cid.isNullOrEmpty()) {
                    openFilter(f, null)
                } else {
                    openFilteredIssues(f, f.cid!!, null)
                }
            }
        } else if (singleServicePublications != null && singleServicePublications.size == 1) {
            // Fallback with no usable filter and exactly one publication in the sole service;
            // filter here is the parcelable argument and may be null, which drops the service name
            // and date.
            openFilteredIssues(filter, singleServicePublications[0].cid, singleServicePublications[0].issueDate)
        }
    }

    /**
     * The service name is passed only when the filter has exactly one service.
     */
    private fun openFilteredIssues(filter: NewspaperFilter?, cid: String, issueDate: Date?) {
        val service: Service? = if (filter != null && filter.services.size == 1) filter.services[0] else null
        val serviceName = service?.name
        // The issue date is only passed on for filters sorted by recency
        val date = if (issueDate != null && filter != null && NewspaperFilter.Mode.Recently == filter.mode) {
            // Formatted as year-month-day with Locale.US so the digits do not depend on the device
            // locale.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(issueDate)
        } else null
        AppContainer.peekInstance().themeHolder.openIssues(activityRouter, cid, serviceName, date, -1)
    }

    /**
     * Same action as pull-to-refresh; its completion triggers applyHubArguments through the
     * loading observer.
     */
    private fun reloadCatalog() {
        publicationsViewModel.loadServices()
    }

    /**
     * The toolbar is expanded as well, since a collapsed toolbar would still hide the first row.
     */
    private fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
        toolbar?.setExpanded(true)
    }

    /**
     * Data is bound whatever the status, so items stay visible while the status view shows loading
     * or the loading_error text.
     */
    private fun updateHubItems(itemsResource: Resource<List<HubItemView<*>>>) {
        bindHubItems(itemsResource.data)
        view?.let {
            itemsResource.bindStatus(it.findViewById<LoadingStatusView>(R.id.loading_status),
                activity?.getString(R.string.loading_error))
        }
    }

    private fun bindHubItems(items: List<HubItemView<*>>?) {
        val filteredItems = items ?: emptyList()

        recyclerView?.also { rv ->
            if (adapter == null) {
                // The first binding waits for pre-draw so the adapter gets the list's measured
                // width. If more bindings arrive first, each queues its own listener: the first
                // creates the adapter with its list and the later ones, finding it set, replace
                // the sections, so the newest list wins.
                OneShotPreDrawListener.add(rv, Runnable {
                    if (adapter == null) {
                        this.createAdapter().also {
                            it.width = rv.measuredWidth
                            it.setSections(filteredItems, rv.context)
                            rv.adapter = it
                        }
                    } else {
                        adapter?.setSections(filteredItems, rv.context)
                    }
                })
            } else {
                adapter?.setSections(filteredItems, rv.context)
            }
        }
    }

    override fun observeViewModel() {
        super.observeViewModel()

        // A non-null resource updates the list; a null resource or empty data also clears the
        // adapter installed on the list, which before the first pre-draw is none.
        publicationsViewModel.itemsLiveData.observe(lifecycleWrapper, Observer<Resource<List<HubItemView<*>>>?> {
            if (it != null) {
                updateHubItems(it)
            }

            if (it?.data.isNullOrEmpty()) {
                val adapter: PublicationsHubAdapter? = recyclerView?.adapter as? PublicationsHubAdapter
                adapter?.clear()
            }
        })

        Logger.d("PublicationsHub", "bindToolbar 1")
        // The toolbar is bound once with no items, then again with the top-level filters on each
        // filterData emission.
        bindToolbar(null)

        publicationsViewModel.filterData.observe(lifecycleWrapper, Observer { dataSource ->
            Logger.d("PublicationsHub", "bindToolbar 2")
            bindToolbar(dataSource.topLevelFilters)
        })

        publicationsViewModel.refreshLiveData.observe(lifecycleWrapper, Observer<Boolean> { value: Boolean ->
            if (value) {
                // Resetting to false makes the scroll a one-shot; the resulting false emission is
                // ignored here.
                scrollToTop()
                publicationsViewModel.refreshLiveData.value = false
            }
        })

        publicationsViewModel.loadingLiveData.observe(lifecycleWrapper, Observer<Boolean> { value: Boolean ->
            swipeRefresh?.isRefreshing = value
            // Each transition to not loading re-runs applyHubArguments; since consumed keys are
            // gone, repeats mostly re-check the single-service case.
            if (value == false) {
                applyHubArguments()
            }
        })

        // The local store screen opens only when the value is true and isScreenShown for that
        // destination returns true.
        publicationsViewModel.personalizationLiveData.observe(lifecycleWrapper, Observer<Boolean> { value: Boolean ->
            if (value && PersonalizationNavigator.isScreenShown("DESTINATION_SCREEN_LOCAL_STORE")) {
                PersonalizationNavigator(AppContainer.peekInstance().appContext)
                    .openScreen(activityRouter, "DESTINATION_SCREEN_LOCAL_STORE")
            }
        })

        publicationsViewModel.premiumLiveData.observe(lifecycleWrapper, Observer<Boolean?> { premium ->
            if (premium == null) {
                // A null premium value is seeded with the hasLocationPermission result, which
                // re-triggers this observer with a non-null value.
                publicationsViewModel.premiumLiveData.value = hasLocationPermission()
            }
        })

        publicationsViewModel.selectedService.observe(lifecycleWrapper, Observer<Service?> { service ->
            if (service != null) {
                // Cleared before the dialog is shown so a re-delivered value cannot open it twice;
                // the null emission is ignored.
                publicationsViewModel.selectedService.value = null
                ServiceDialogs.showConfirmDialogFor(service, this)
            }
        })

    }

    /**
     * Returns PermissionHelper.shouldShowRationale for fine location, not whether the permission
     * is granted.
     */
    fun hasLocationPermission(): Boolean {
        return PermissionHelper.shouldShowRationale(activity, "android.permission.ACCESS_FINE_LOCATION")
    }

    /**
     * Whatever the caller passes, the base class always receives true for isSomeEnabled.
     */
    override fun bindToolbar(items: List<BannerItem>?, isSomeEnabled: Boolean) {
        super.bindToolbar(items, true)
    }

    private fun setupViews(view: ViewGroup) {
        // Toolbar and filter view are handed to the base class first, because the toolbar setup
        // below reads toolbar.
        setToolbar(view.findViewById<PublicationsToolbar>(R.id.publications_toolbar))
        setFilterView(view.findViewById<PublicationsFilterView>(R.id.publications_filter))

        recyclerView = view.findViewById<RecyclerView>(R.id.publications_sections).also {
            setupRecyclerView(view, it)
        }

        swipeRefresh = view.findViewById<SwipeRefreshLayoutEx>(R.id.swipe_refresh).apply {
            setColorSchemeResources(R.color.swipe_refresh_primary, R.color.swipe_refresh_secondary,
                R.color.swipe_refresh_primary, R.color.swipe_refresh_secondary)
            // Pull-to-refresh reloads services; the indicator is driven by loadingLiveData, not by
            // this listener.
            setOnRefreshListener { publicationsViewModel.loadServices() }
        }

        toolbar?.apply {
            // Home shows its own title with no search; the SDK explore mode shows a search icon;
            // any other explore mode gets the inline search field below.
            if (isHome) {
                toolbarTitle.text = getStringRes(R.string.home_title)
                setSearchIconVisible(false)
            } else if (AppContainer.peekInstance().coreServices.appMode.isSdkMode) {
                setSearchIconVisible(true)
            } else {
                setSearchIconVisible(false)
                val searchContainer = findViewById<View>(R.id.search_container)
                val searchView = searchContainer.findViewById<SearchView>(R.id.search_view)
                searchContainer.visibility = View.VISIBLE
                searchView.setHint(if (AppContainer.peekInstance().coreServices.featureFlags.isAlternativeSearchHint) R.string.search_hint_alternative else R.string.search_hint)
                // The field never takes focus, so no keyboard appears; a touch-up opens the filter
                // or prompt screen on the activity's second router instead.
                searchView.searchEditText.isFocusable = false
                searchView.searchEditText.isFocusableInTouchMode = false
                searchView.searchEditText.setOnTouchListener { _, event: MotionEvent ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        navigationController.openFilterOrPrompt(
                            (activity as ActivityResultRouter).secondRouter,
                            false,
                            createAllFilter(),
                            false)
                    }
                    // Returning true consumes every touch event on the field, including those that
                    // are not touch-up.
                    true
                }
                searchView.searchMagIcon.isClickable = false
            }
            findViewById<View>(R.id.toolbar_extra_action)?.apply {
                visibility = View.GONE
            }
        }
        // The focus-dismissing scroll listener is added only when the toolbar reports search as
        // enabled.
        toolbar?.takeIf(PublicationsToolbar::isSearchEnabled)
            ?.apply { addScrollListener() }

    }

    override fun clearSearch() {
        toolbar?.findViewById<SearchView>(R.id.search_view)?.dismissFocus()
    }

    private fun addScrollListener() {
        val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only vertical movement counts; a scroll event with dy of zero keeps the search
                // focus.
                if (dy != 0) {
                    toolbar?.findViewById<SearchView>(R.id.search_view)?.dismissFocus()
                }
            }
        }
        recyclerView?.addOnScrollListener(onScrollListener)
    }

    private fun setupRecyclerView(view: ViewGroup, recyclerView: RecyclerView) {
        val context = recyclerView.getContext()
        recyclerView.setLayoutManager(object : LinearLayoutManager(context,
            RecyclerView.VERTICAL,
            false) {
            // Returning false stops the layout manager from scrolling the list on its own when a
            // child requests to be shown, for example on focus.
            override fun requestChildRectangleOnScreen(parent: RecyclerView,
                                                       child: View,
                                                       rect: Rect,
                                                       immediate: Boolean,
                                                       focusedChildVisible: Boolean): Boolean {
                return false
            }
        })
        val topSpacing =
                recyclerView.getContext().resources.getDimensionPixelOffset(R.dimen.publications_top_spacing)
        val spacing =
                recyclerView.getContext().resources.getDimensionPixelOffset(R.dimen.publications_item_spacing)
        // With clipping off, rows scroll through the top padding instead of being cut at it.
        recyclerView.clipToPadding = false

        // Padding and spacing wait until the toolbar has been laid out; if toolbar is null neither
        // is applied. Only the top padding is replaced, so a bottom padding set for the ad banner
        // is kept.
        toolbar?.doOnLaidOut {
            recyclerView.setPadding(recyclerView.paddingLeft,
                topSpacing,
                recyclerView.paddingRight,
                recyclerView.paddingBottom)
            val decoration = ItemSpacingDecoration(spacing)
            val excludedClasses: MutableList<Class<*>> = ArrayList()
            // Header views get no item spacing.
            excludedClasses.add(PublicationsHeaderView::class.java)
            decoration.setExcludedClasses(excludedClasses)

            recyclerView.addItemDecoration(decoration)
        }
        // When the list's measured width changes, for example on rotation, the adapter gets the
        // new width and refreshes; with no adapter yet, nothing happens.
        layoutChangeListener = View.OnLayoutChangeListener { v: View?,
                                                             left: Int,
                                                             top: Int,
                                                             right: Int,
                                                             bottom: Int,
                                                             oldLeft: Int,
                                                             oldTop: Int,
                                                             oldRight: Int,
                                                             oldBottom: Int ->
            adapter?.also { adapter ->
                if (adapter.width != recyclerView.measuredWidth) {
                    adapter.width = recyclerView.measuredWidth
                    adapter.refresh()
                }
            }
        }.apply {
            recyclerView.addOnLayoutChangeListener(this)
        }
        // Without an item animator, section updates are applied without change animations.
        recyclerView.itemAnimator = null
    }

    /**
     * Stores the new adapter in the adapter field as well, which is what bindHubItems checks to
     * avoid creating a second one.
     */
    private fun createAdapter(): PublicationsHubAdapter {
        return PublicationsHubAdapter(publicationsViewModel, lifecycleWrapper)
            .apply {
                // Adapter clicks are routed back to this controller's navigation helpers and to
                // the view model.
                listener = object : PublicationsHubAdapter.Listener {
                    override fun onCategoryClicked(category: Category, parentFilter: NewspaperFilter?) {
                        openCategory(category, parentFilter)
                    }

                    override fun onBookClicked(book: Book) {
                        // The book travels in a bundle under the key
                        // BookDetailsViewController.Book for the controller that themeHolder
                        // opens.
                        Bundle().apply {
                            putSerializable("BookDetailsViewController.Book", book)
                            AppContainer.peekInstance().themeHolder.openControllerWithBundle(activityRouter, this)
                        }
                    }

                    override fun onLoadMore(country: String?) {
                        publicationsViewModel.loadMoreBooks(country)
                    }

                    // Unlike the newspaper filter, a banner click also passes the clicked image
                    // view to openFilter.
                    override fun onBannerFilterClicked(bannerItem: BannerItem, image: View) {
                        openFilter(bannerItem.filter, image)
                    }

                    override fun onNewspaperFilterClicked(newspaperFilter: HubItem.NewspaperFilter) {
                        openFilter(newspaperFilter.filter, null)
                    }

                }
            }.also {
                adapter = it
            }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The catalog search is logged on every attach, before the change listener is registered
        // and the web banner loaded.
        CatalogNavigator.trackCatalogSearch(activity!!, null)
        // The tab mark that PublicationsRootController (never created: the hub is the tab's root) gave.
        navBarController.setActiveButton(this, if (isHome) NavigationBarManager.NavigationItem.HOME else NavigationBarManager.NavigationItem.LOCAL_STORE)

        // Paired with the removal in onDetach, so the listener is only active while the view is
        // attached.
        activityRouter?.addChangeListener(controllerChangeListener)
        // The web banner is reloaded on every attach when the feature is enabled, with the same
        // target used on return from publication details.
        if (config.isWebContentBannerEnabled()) {
            view.findViewById<PublicationsToolbar>(R.id.publications_toolbar)?.let {
                it.webViewBanner?.loadWith(if (isHome) NavigationTarget.HOME else NavigationTarget.EXPLORE)
            }
        }
    }

}
