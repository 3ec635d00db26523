/*
 * Shows one publication's details screen and reacts to its view model and to app-wide events.
 * onCreateView injects dependencies, inflates and binds the views, gets the view model, passes it
 * the launch arguments and then observes its LiveData, and finally subscribes to bus and network
 * events. Each LiveData update feeds one UI path: the loaded newspaper sets the title, web viewer
 * and subscribe bar and may open an issue at once, while catalog and message updates rebuild the
 * pager, tabs and status. The isHome flag removes back navigation, favorites and the subscribe
 * bar. View references are cleared in onDestroyView and event subscriptions in onDestroy.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.evsanor.pressreader.android.article.removeArticleScreens
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.StyleRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.catalog.calendar.popup.CalendarPopup
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.ImageInfo
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import com.evsanor.pressreader.android.publications.adapter.PublicationPagerAdapter
import com.evsanor.pressreader.android.publications.model.FavoriteStatus
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.view.setLeadingImageOrText
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.view.FixedWidthPopup
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.NavigationTarget
import com.evsanor.pressreader.android.view.WebViewerLayout
import com.evsanor.pressreader.android.view.bindStatus
import com.evsanor.pressreader.android.view.popup.PopupItem
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.Date

import javax.inject.Inject

import kotlin.math.abs

class PublicationDetailsController : BaseController {
    /**
     * isHome is true only when a bundle is given and its IS_HOME flag is set; a null bundle gives
     * a non-home screen.
     */
    constructor(bundle: Bundle?) : super(bundle) {
        isHome = bundle != null && bundle.getBoolean("IS_HOME")
    }

    /**
     * The no-argument form builds the home variant by passing a bundle with IS_HOME set to true.
     */
    constructor() : this(Bundle().apply { putBoolean("IS_HOME", true) })

    /**
     * A null intent or one without extras reaches the bundle constructor as null, so the screen is
     * not home.
     */
    constructor(intent: Intent?) : this(intent?.extras)

    private lateinit var viewModel: PublicationDetailsViewModel

    /**
     * Filled by injectPanelController at the start of onCreateView, which must run before
     * initViewModel reads this factory.
     */
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    private var viewPager: ViewPager? = null
    private var appBarLayout: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var tabLayout: TabLayout? = null

    private var titleView: TextView? = null
    private var favoriteButton: MaterialButton? = null
    private var headerView: View? = null
    private var subscribeView: View? = null
    private var anchorView: View? = null
    private var contentPlaceholder: View? = null
    private var statusView: LoadingStatusView? = null

    private var webViewerLayout: WebViewerLayout? = null
    /**
     * Set only for non-home screens in onCreateView; on home it stays 0, so applyTitleOffset never
     * moves the title.
     */
    private var maxTitleTranslation = 0f

    private var dateButton: ImageButton? = null
    private var fallbackDateButton: ImageButton? = null
    private var datePopup: FixedWidthPopup? = null
    /**
     * Rebuilt by setupPopupMenu on every bindViews and handed to the PopupMenuAdapter each time
     * the date menu opens.
     */
    private val dateItems: MutableList<PopupItem> = ArrayList()

    /**
     * Read once, when the controller is constructed, from the app container.
     */
    private val settings = AppContainer.peekInstance().coreServices

    private var isHome = false
    /**
     * Ensures the hub auto-open in onNewspaperLoaded happens once per controller; it is not reset
     * in onDestroyView, so a recreated view does not order again.
     */
    private var issueOrdered = false
    private val useDateButton = true

    /**
     * Holds only the bus and network subscriptions; the logo requests go to the base class's
     * disposables instead.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Kept so the previous listener can be removed before a new one is added, since updateContent
     * can run many times.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    private fun subscribeToEvents() {
        // Clearing first stops a recreated view from stacking a second pair of subscriptions on
        // top of the first.
        subscriptions.clear()
        // Any ServicePair on the bus triggers a refresh; it is delivered on the main thread
        // because the handler reaches the view model and the UI.
        subscriptions.add(RxBus.getInstance().ofType(ServicePair::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> reloadOnSubscriptionEvent(event) })
        subscriptions.add(NetworkMonitor.subscribeToConnectionChanges { isNetworkAvailable ->
            onNetworkStateChanged(
                isNetworkAvailable
            )
        })
        // Sets the visibilities from the current connection state right away instead of waiting
        // for the first change event.
        updateLoadingState(NetworkMonitor.isNetworkConnected())
    }

    private fun reloadOnSubscriptionEvent(event: ServicePair) {
        // The event's content is not read; any service event simply asks the view model to
        // refresh.
        viewModel.refreshIfReady()
    }

    private fun onNetworkStateChanged(isNetworkAvailable: Boolean) {
        updateLoadingState(isNetworkAvailable)

        // Only a regained connection refreshes; a lost one just swaps the placeholder in.
        if (isNetworkAvailable) {
            viewModel.refreshIfReady()
        }
    }

    private fun updateLoadingState(isNetworkAvailable: Boolean) {
        // Offline shows the no-connection placeholder and hides the pager and status view; online
        // is the reverse.
        contentPlaceholder?.visibility = if (isNetworkAvailable) View.GONE else View.VISIBLE
        viewPager?.visibility = if (isNetworkAvailable) View.VISIBLE else View.GONE
        statusView?.visibility = if (isNetworkAvailable) View.VISIBLE else View.GONE
    }

    private fun onNewspaperLoaded(newspaper: Publication) {
        updateNewspaperTitle(newspaper)
        updateWebViewer(newspaper)
        updateSubscribeBar()

        // With the hub feature on, loading the publication opens or orders the issue straight
        // away, once: the newspaper comes again each time the view is back. On the dialog router
        // an order (no title given) stands for the order: it opens the issue and leaves; a title
        // page opened from the library stays under it. The chosen service takes priority over the
        // publication's own service.
        if (viewModel.isHubFeatureEnabled && !issueOrdered) {
            // Set before the open request, so a further newspaper emission during the open cannot
            // start a second order.
            issueOrdered = true
            // True only when this controller's router is the very instance found for the activity
            // (identity comparison); it then drives interactive, fullscreen and the pop below.
            val asOrder = router === ScreenNavigator.findRouter(activity)
            IssueOpenRequest.Builder(
                NewspaperInfo().apply {
                    cid = newspaper.cid
                    date = viewModel.publicationDateValue
                    // For example, a selected service with a name gives that name; no selection,
                    // or a null name, falls back to the publication's serviceName.
                    serviceName = viewModel.getSelectedService().value?.name ?: newspaper.serviceName
                    frequency = newspaper.schedule2
                }
            ).setInteractive(asOrder).setFullscreen(asOrder).let {
                OpenNewspaperHelper.openWithRequest(activity as? BaseActivity, it)
            }
            if (asOrder && args.getString("title") == null) router.popController(this)
        }
    }

    private fun onCatalogLoaded(result: Resource<List<Publication>>) {
        updateContent()
    }

    private fun onCatalogFailed(result: Resource<String>) {
        updateContent()
    }

    private fun updateFavoriteVisibility(isVisible: Boolean) {
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
        // when favorites hide.
        favoriteButton?.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun updateFavoriteButton(isMine: Boolean, status: FavoriteStatus) {
        val button = favoriteButton ?: return

        // The label follows isFavorite alone; the color is the selected one when either isMine or
        // isFavorite is true, and the default only when both are false.
        button.text = button.resources?.getString(
            if (status.isFavorite) {
                StringRes.btn_remove_favorites
            } else {
                StringRes.btn_add_favorites
            }
        )
        button.setTextColor(
            button.resources.getColor(
                if (isMine) {
                    ColorRes.favorite_text_selected
                } else if (status.isFavorite) {
                    ColorRes.favorite_text_selected
                } else {
                    ColorRes.favorite_text_default
                }
            )
        )
        // Runs on every status update, but showFavoriteSnackbar only shows something when the
        // status asks for a notification.
        showFavoriteSnackbar(button, status)
    }

    private fun showError(message: String?) {
        // A null message is ignored; a real one is cleared from the LiveData first, so
        // re-observing after the view is recreated does not show the same dialog twice.
        message?.let {
            viewModel.errorMessageEvent.value = null
            val activity: Activity? = activity
            AppContainer.peekInstance().cacheProvider.createMessageDialog(
                activity,
                activity!!.getString(StringRes.error_dialog_title),
                it
            ).show()
        }
    }

    /**
     * A subscription made with supplements asks whether the supplements come too. Yes re-creates
     * the order with them; both answers end the change (removeSignal).
     */
    private fun showConfirmDialog(signal: Boolean?) {
        // Null means the signal was already handled; resetting it below re-runs this observer with
        // null, which stops here.
        if (signal == null) return

        viewModel.getSupplementSuccess().value = null
        // The dialog is built on a themed wrapper of the activity, so it takes the alert dialog
        // style.
        val contextThemeWrapper = ContextThemeWrapper(activity, StyleRes.Theme_AlertDialog)
        AlertDialog.Builder(contextThemeWrapper).apply {
            setTitle(StringRes.subscription_dialog_title)
            setMessage(StringRes.subscription_dialog_message)
            setPositiveButton(StringRes.btn_yes) { dialog, which -> onConfirmSelected(dialog, which) }
            setNegativeButton(StringRes.btn_no) { dialog, which -> onDeclineSelected(dialog, which) }
        }.show()
    }

    private fun onConfirmSelected(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Yes dismisses the dialog, then asks the view model to change the download state with
        // true.
        viewModel.changeDownloadState(true)
    }

    private fun onDeclineSelected(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // No dismisses too, and passes false, so both answers go through changeDownloadState.
        viewModel.changeDownloadState(false)
    }

    private fun onServiceChanged(service: Service) {
        // Each failed-service value from the view model opens the service confirmation dialog for
        // that service, shown by this controller.
        ServiceDialogs.showConfirmDialogFor(service, this)
    }

    /**
     * The subscription status arrived (loadingSignal): the subscribe bar follows it. The
     * auto-delivery switch keeps its own state (detailsLoading, subscribeLoading).
     */
    private fun onSubscriptionStatusChanged(status: Boolean?) {
        // The decision rests on the signal's current value, not the parameter; clearing it emits
        // null back to this observer, which then skips the block, so the bar updates once per
        // signal.
        if (viewModel.getLoadingSignal().value != null) {
            viewModel.getLoadingSignal().value = null
            updateSubscribeBar()
        }
    }

    private fun attachPageChangeListener() {
        // Removing the old listener first keeps page selections from firing the help, home or
        // store actions more than once.
        pageChangeListener?.let { viewPager?.removeOnPageChangeListener(it) }
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Attached only after updateContent has set a PublicationPagerAdapter, so the cast
                // and the index into its sections match the pages shown.
                val adapter = viewPager!!.adapter as PublicationPagerAdapter
                // Selecting the IssueDate page opens help, OnlineStories opens home, and
                // SupplementsView and EditionsView both open the store; any other section does
                // nothing. With no activity, the method returns early.
                when (adapter.sections[position]) {
                    PublicationPagerAdapter.PagerSection.IssueDate -> {
                        AppContainer.peekInstance().permissionsAdapter.openHelp(
                            activity ?: return
                        )
                    }
                    PublicationPagerAdapter.PagerSection.OnlineStories -> {
                        AppContainer.peekInstance().permissionsAdapter.openHome(
                            activity ?: return
                        )
                    }
                    PublicationPagerAdapter.PagerSection.SupplementsView -> {
                        AppContainer.peekInstance().permissionsAdapter.openStore(
                            activity ?: return
                        )
                    }
                    PublicationPagerAdapter.PagerSection.EditionsView -> {
                        AppContainer.peekInstance().permissionsAdapter.openStore(
                            activity ?: return
                        )
                    }
                    else -> {}
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }.also { pageChangeListener = it })
    }

    private fun showDatePicker(view: View) {
        // onDateSelected is passed as the popup's date callback; the popup is shown first and
        // bound to the issues pager only when the view model has one.
        CalendarPopup(view.context, router, ::onDateSelected).also { popup ->
            popup.showAsDropDown(view)
            viewModel.getIssuesPager()?.let { pager -> popup.bind(pager) }
        }
    }

    /**
     * Must run before initViewModel, because the observers it registers write straight into these
     * view fields.
     */
    private fun bindViews(view: View) {
        appBarLayout = view.findViewById(ViewIds.app_bar)
        toolbar = view.findViewById(ViewIds.toolbar)
        collapsingToolbar = view.findViewById(ViewIds.collapsing_toolbar)
        viewPager = view.findViewById(ViewIds.view_pager)
        titleView = view.findViewById(ViewIds.title)
        favoriteButton = view.findViewById(ViewIds.favorite_button)
        headerView = view.findViewById(ViewIds.offline_header)
        subscribeView = view.findViewById(ViewIds.subscribe_button)
        anchorView = view.findViewById(ViewIds.subscribe_bar)

        fallbackDateButton = view.findViewById(ViewIds.calendar_button)
        dateButton = view.findViewById(ViewIds.date_menu_button)

        contentPlaceholder = view.findViewById(ViewIds.no_connection)
        statusView = view.findViewById(ViewIds.loading_status)

        webViewerLayout = view.findViewById(ViewIds.web_viewer)
        tabLayout = view.findViewById(ViewIds.tabs)

        // Added on each bind; the layout is freshly inflated per onCreateView, so listeners do not
        // pile up on one view.
        appBarLayout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, offset ->
            onAppBarOffsetChanged(layout, offset)
        })

        // The home screen gets no back arrow, and its favorite and subscribe views get no click
        // handlers.
        if (isHome) {
            toolbar?.navigationIcon = null
        } else {
            toolbar?.setNavigationOnClickListener(::onNavigateBack)

            favoriteButton?.setOnClickListener(::onFavoriteClicked)

            subscribeView?.setOnClickListener(::onSubscribeClicked)
        }

        // The menu items are built here because their labels come from the activity's strings.
        setupPopupMenu()
    }

    /**
     * Builds the issue info from the current cid and the chosen date, then uses it in one of two
     * ways.
     */
    private fun onDateSelected(date: Date) {
        NewspaperInfo().apply {
            cid = viewModel.publicationCid
            this.date = date
        }.also { newspaperInfo ->
            if (settings.catalogSettings.usePublicationDetailsAsOrderView) {
                (viewPager?.adapter as? PublicationPagerAdapter)?.setDate(date)
            } else {
                openNewspaper(newspaperInfo, true, false)
            }
        }
    }

    private fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // A scroll range of 0 is skipped to avoid dividing by zero. Example: offset -150 with
        // range 300 gives a fraction of 0.5, so the title moves half of maxTitleTranslation.
        appBarLayout.totalScrollRange.takeIf { it != 0 }?.let {
            applyTitleOffset(abs(verticalOffset / it.toFloat()))
        }
    }

    private fun onNavigateBack(view: View) {
        // Pops only when another controller lies beneath this one on the backstack.
        if (router.backstackSize > 1) {
            router.popCurrentController()
        }
    }

    /**
     * Completes the issue info from the loaded newspaper, if there is one, and opens it;
     * interactive sets both the interactive and the fullscreen flags of the request.
     */
    fun openNewspaper(
        newspaperInfo: NewspaperInfo,
        listener: Boolean,
        interactive: Boolean,
        isService: Boolean = false
    ) {
        viewModel.newspaper.value?.let {
            // The selected service's name wins over the newspaper's own; with no newspaper loaded,
            // the passed info is left unchanged.
            newspaperInfo.serviceName = viewModel.getSelectedService().value?.name ?: it.serviceName
            newspaperInfo.frequency = it.schedule2
        }

        OpenNewspaperHelper.openWithRequest(
            activity as? BaseActivity,
            IssueOpenRequest.Builder(newspaperInfo)
                .setInteractive(interactive)
                .setFullscreen(interactive)
        )
    }

    private fun onFavoriteClicked(view: View) {
        viewModel.toggleFavorite()
    }

    private fun onSubscribeClicked(view: View) {
        // Opens the publication by cid alone as an interactive, fullscreen request, then records
        // the subscribe_to_read screen.
        NewspaperInfo().apply { cid = viewModel.publicationCid }.also { newspaperInfo ->
            openNewspaper(newspaperInfo, false, true, true)
            AppContainer.peekInstance().permissionsAdapter.trackScreen("subscribe_to_read")
        }
    }

    private fun applyTitleOffset(fraction: Float) {
        // The fraction runs from 0 (expanded) to 1 (collapsed), so the title slides in step with
        // the app bar.
        titleView?.translationX = fraction * maxTitleTranslation
    }

    private fun showFavoriteSnackbar(view: View, status: FavoriteStatus) {
        if (status.showNotification) {
            // For example, a status with isFavorite true picks the added message and fills in the
            // newspaper title; with no resources the format string is empty.
            val stringResId =
                if (status.isFavorite) StringRes.added_to_favorites else StringRes.removed_from_favorites
            val message =
                String.format(resources?.getString(stringResId) ?: "", status.newspaperTitle)
            Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .also { snackbar ->
                    snackbar.view.findViewById<TextView>(ViewIds.snackbar_text).maxLines = 5
                    // Anchored to the subscribe bar only while it is visible, so the snackbar sits
                    // above the bar instead of covering it.
                    if (anchorView != null && anchorView!!.visibility == View.VISIBLE) {
                        snackbar.anchorView = anchorView
                    }
                }.show()
        }
    }

    private fun setupPopupMenu() {
        // Cleared first, since bindViews runs on every view creation and would otherwise add the
        // item again.
        dateItems.clear()
        val activity = activity
        // A single "select date" entry; with no activity, its label is null.
        dateItems.add(
            PopupItem(
                0,
                DrawableIds.ic_calendar,
                activity?.getString(StringRes.select_date),
                null,
                false
            ) { view, item, position ->
                onDateMenuItemClicked(view, item, position)
            }
        )
    }

    private fun onDateMenuItemClicked(view: View, item: PopupItem, position: Int) {
        // The menu is closed before the calendar opens, and the calendar is anchored to the date
        // menu button.
        datePopup?.dismiss()
        showDatePicker(dateButton!!)
    }

    private fun setupDateButton() {
        // The date menu button opens the popup menu; the fallback calendar button opens the
        // calendar directly. Called on each non-empty content update, so it sets the listener
        // again each time.
        if (useDateButton) {
            dateButton?.let { button ->
                button.setOnClickListener { showDatePopup(button) }
                button.visibility = View.VISIBLE
            }
        } else {
            fallbackDateButton?.let {
                it.setOnClickListener(::onDateButtonClicked)
                it.visibility = View.VISIBLE
            }
        }
    }

    private fun showDatePopup(button: ImageButton) {
        // Each click builds a new popup over the shared dateItems; storing it lets
        // onDateMenuItemClicked dismiss it.
        FixedWidthPopup.create(button.context).also { popup ->
            popup.setAdapter(PopupMenuAdapter(button.context, dateItems))
            popup.anchorView = dateButton
            popup.show()

            datePopup = popup
        }
    }

    private fun onDateButtonClicked(view: View) {
        showDatePicker(view)
    }

    private fun updateNewspaperTitle(newspaper: Publication) {
        // Title source in priority order: the title argument, then the masthead logo loaded
        // asynchronously, then the publication's plain title.
        when {
            viewModel.title != null -> {
                titleView?.let {
                    it.setLeadingImageOrText("", viewModel.title)
                }
            }
            newspaper.masthead != null -> {
                // The logo height in pixels; 48 is used when resources are unavailable.
                val iconSize = resources?.getDimensionPixelOffset(DimenRes.publication_logo_height) ?: 48

                // The request goes to the base class's disposables, so its result lands on the
                // main thread while the controller still holds it.
                disposables.add(
                    ImageInfo.ImageUrls.buildPngUrl(
                        newspaper.masthead.whiteImageId,
                        iconSize
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { logoUrl, error -> onLogoLoaded(newspaper, logoUrl, error) }
                )
            }
            else -> {
                titleView?.let {
                    it.setLeadingImageOrText("", newspaper.title)
                }
            }
        }
    }

    private fun onLogoLoaded(newspaper: Publication, logoUrl: String?, error: Throwable?) {
        // The publication title is always passed as text alongside the logo URL, which is null
        // when the request failed.
        titleView?.let { it.setLeadingImageOrText(logoUrl, newspaper.title) }
    }

    private fun updateWebViewer(newspaper: Publication) {
        // Each newspaper load sets up the web viewer for the order target with this publication
        // and 0 as the last argument.
        webViewerLayout?.setup(NavigationTarget.ORDER, newspaper, 0)
    }

    private fun updateSubscribeBar() {
        val view = anchorView ?: return

        // Shown only when downloads are allowed, the subscribe button is enabled and this is not
        // the home screen.
        val isSubscribeEnabled = viewModel.isDownloadAllowed() &&
                viewModel.isSubscribeButtonEnabled() &&
                !isHome
        view.visibility = if (isSubscribeEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun isCatalogEmpty(): Boolean {
        // Only a Success holding an empty list counts; loading, failed or null results are not
        // treated as empty.
        val result = viewModel.getLatestIssuesResult().value
        return result is Resource.Success && result.value.isEmpty()
    }

    private fun updateContent() {
        // Observers can fire when no view exists; without one there is nothing to update.
        if (view == null) return

        // An Empty result skips building the pager, but the status view below is still updated.
        if (viewModel.getLatestIssuesResult().value !is Resource.Empty) {
            val publications = viewModel.getLatestIssuesResult().value?.data
            val list = publications
                ?.map { HubItem.Newspaper(it, false) } ?: emptyList()
            val isOnlineStoriesEnabled = viewModel.isHubFeatureEnabled
            // Online stories require both the hub feature and non-empty data in the message event.
            val hasOnlineStories: Boolean = if (isOnlineStoriesEnabled) {
                !viewModel.messageEvent.value?.data.isNullOrEmpty()
            } else {
                false
            }
            if (!publications.isNullOrEmpty()) {
                // A new adapter replaces the old one on every non-empty update; its sections
                // depend on online stories, supplements and regional editions.
                val adapter = PublicationPagerAdapter(
                    activity as ActivityResultRouter,
                    lifecycleWrapper,
                    viewModel,
                    hasOnlineStories, viewModel.supplements.value?.isNotEmpty() == true,
                    viewModel.getRegionalEditions().value?.isNotEmpty() == true
                )
                viewPager?.adapter = adapter

                tabLayout?.let { tabs ->
                    val needShow = adapter.count > 1
                    // Tabs fade in over 300 ms only when they go from GONE to shown; every other
                    // case just sets the visibility.
                    if (tabs.visibility == View.GONE && needShow) {
                        tabs.alpha = 0F
                        tabs.animate().alpha(1F).setDuration(300)
                            .setListener(null)
                        tabs.visibility = View.VISIBLE
                    }
                    else {
                        tabs.visibility = if (needShow) View.VISIBLE else View.GONE
                    }
                    // Linked after the new adapter is set, so the tabs reflect its pages.
                    tabs.setupWithViewPager(viewPager)
                }

                adapter.setNewspapers(list)

                // A requested date earlier than the latest issue is treated as if the user had
                // picked that date (once the newspaper, with its latest date, is loaded).
                viewModel.publicationDateValue
                    ?.takeIf { date -> viewModel.newspaper.value?.issueDate?.let { date.before(it) } == true }
                    ?.let { onDateSelected(it) }
                // Re-attached after each adapter change, replacing the previous listener.
                attachPageChangeListener()
            }
        }

        // An empty catalog shows the no-issues message; any other result binds its own status and
        // sets up the date button.
        if (isCatalogEmpty()) {
            val message = getStringRes(StringRes.no_issues_available)
            statusView?.setStatus(message)
        } else {
            viewModel.getLatestIssuesResult().value?.bindStatus(statusView)
            setupDateButton()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        // Injection comes first, because initViewModel needs the injected factory.
        PublicationsViewInjector.component.injectPanelController(this)
        if (!isHome) {
            maxTitleTranslation = resources?.getDimension(DimenRes.publication_title_offset) ?: 0F
        }

        // Order matters: views are bound before the observers that use them, and events are
        // subscribed last, once the view model exists.
        return inflater.inflate(LayoutRes.publication_details, container, false).also {
            bindViews(it)
            initViewModel()
            subscribeToEvents()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Event subscriptions end only here, not when the view goes; the next subscribeToEvents
        // clears them again.
        subscriptions.clear()
    }

    override fun onDestroyView(view: View) {
        // Dropping view references lets the old view hierarchy be collected while the controller
        // lives on; the handlers above all null-check them.
        super.onDestroyView(view)

        // Views
        viewPager = null
        appBarLayout = null
        toolbar = null
        collapsingToolbar = null
        tabLayout = null
        titleView = null
        favoriteButton = null
        headerView = null
        subscribeView = null
        anchorView = null
        fallbackDateButton = null
        dateButton = null

        contentPlaceholder = null
        statusView = null
    }

    fun observeViewModel() {
        // Each observer is tied to lifecycleWrapper, which decides when the handler runs.
        viewModel.getLoadingSignal().observe(lifecycleWrapper, ::onSubscriptionStatusChanged)
        viewModel.newspaper.observe(lifecycleWrapper, ::onNewspaperLoaded)
        viewModel.getLatestIssuesResult().observe(lifecycleWrapper, ::onCatalogLoaded)
        // The message event is used as the online stories source and also triggers updateContent,
        // exactly like a catalog update.
        viewModel.messageEvent.observe(lifecycleWrapper, ::onCatalogFailed)

        if (!isHome) {
            val isOfflineMode = settings.appMode.isOfflineMode
            val isHelpItemsEnabled = settings.isHelpAvailable()

            // Offline mode shows the offline header, and the favorite button then gets no
            // observers, so it keeps its layout state.
            if (isOfflineMode) {
                headerView?.visibility = View.VISIBLE
            } else {
                viewModel.getFavoriteVisible().observe(lifecycleWrapper, ::updateFavoriteVisibility)
                viewModel.getFavoriteStatus().observe(lifecycleWrapper) { status ->
                    updateFavoriteButton(isHelpItemsEnabled, status)
                }
            }
        }

        viewModel.errorMessageEvent.observe(lifecycleWrapper, ::showError)
        viewModel.getSupplementSuccess().observe(lifecycleWrapper, ::showConfirmDialog)
        viewModel.getFailedService().observe(lifecycleWrapper, ::onServiceChanged)
    }

    fun initViewModel() {
        // Keyed on the controller's viewModelStore, so a recreated view gets the same view model
        // instance.
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider)
            .get(PublicationDetailsViewModel::class.java)
        // Launch arguments map onto the details; missing flags default to subscribe enabled, no
        // forced download and no edition mode.
        viewModel.setPublicationDetails(PublicationDetailsViewModel.PublicationDetails(
            args.getString("new_order_cid"),
            args.getString("title"),
            args.getString("service_name"),
            args.getBoolean("subscribe_button_enabled", true),
            args.getBoolean("forceDownload", false),
            args.getBoolean("edition_mode", false),
            args.getString("new_order_date")
        ))
        // Observation starts only after the details are set, so the first values already reflect
        // this publication.
        observeViewModel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the collection request is handled; a collection and a profile ID are both needed,
        // while the cid may be null.
        if (requestCode == REQUEST_CODE_COLLECTION) {
            val cid = data?.getStringExtra("COLLECTIONS_CID")
            val collection =
                data?.getParcelableExtra<Collection>("SELECTED_COLLECTION")
            val profileId = data?.getStringExtra("SELECTED_COLLECTION_PROFILE_ID")

            if (collection != null && profileId != null) {
                // Article screens are removed from the router before the native collection opens
                // on it.
                router?.let { it.removeArticleScreens() }
                AppContainer.peekInstance().themeHolder
                    .openNativeCollection(router!!, cid, collection, profileId)
            }
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Home highlights the HOME navigation button each time the view attaches.
        if (isHome) {
            AppContainer.peekInstance().themeManager
                .setActiveButton(this, NavigationBarManager.NavigationItem.HOME)
        }
    }

    companion object {
        /**
         * Request code compared in onActivityResult to recognise a returned collection choice.
         */
        val REQUEST_CODE_COLLECTION = 51001
    }
}
