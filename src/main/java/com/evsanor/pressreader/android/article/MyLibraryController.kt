/*
 * Runs the My Library screen, which lists downloaded publications in list or grid form and narrows
 * them by cid and date when launch args carry them. onCreateView injects dependencies, gets two
 * view models from the controller's store, inflates the layout and links view model streams
 * (items, edit mode, opened item, services, downloaded navigation) to view handlers, with every Rx
 * subscription added to disposables. The filter panel slides in and out inside the layout when the
 * layout holds one, and drops down as a popup otherwise. The list or grid choice is kept in
 * EnumPrefs under libraryTag and travels as a DownloadedViewModeEvent on RxBus before it is saved
 * and the list is rebound. An optional article view for search is inflated from a stub, and
 * onDestroyView tears it down.
 */
package com.evsanor.pressreader.android.article

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.articleview.ArticleSource
import com.evsanor.pressreader.android.articleview.ArticleView
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.download.event.DownloadViewModeEvent
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.localstore.prefs.EnumPrefs
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.mylibrary.BaseEntry
import com.evsanor.pressreader.android.mylibrary.DownloadedFilterPanelView
import com.evsanor.pressreader.android.mylibrary.DownloadedView
import com.evsanor.pressreader.android.mylibrary.DatedEntry
import com.evsanor.pressreader.android.mylibrary.LibraryItemEntry
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.mylibrary.ToolbarActionsView
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.StyleRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.SearchQuery
import com.evsanor.pressreader.android.search.SearchView
import com.evsanor.pressreader.android.settings.GeneralSettingsFragment
import com.evsanor.pressreader.android.view.FixedWidthPopup
import com.evsanor.pressreader.android.view.popup.CheckedPopupAdapter
import com.evsanor.pressreader.android.view.popup.PopupItem

import io.reactivex.android.schedulers.AndroidSchedulers

import javax.inject.Inject

/**
 * The args bundle may hold "cid", "date" and "title". A non-empty cid switches the screen into
 * details mode, which shows a back arrow and hides the filter panel and its menu.
 */
open class MyLibraryController(
    args: Bundle?
) : NewspaperOpenController(args = args) {

    constructor() : this(null as Bundle?)
    /**
     * Launch args come from the intent's extras, so cid, date and title are whatever the intent's
     * sender put there.
     */
    constructor(intent: Intent) : this(intent.extras)

    /**
     * Both injected fields are filled by injectBannerController at the top of onCreateView. They
     * must not be read before that call.
     */
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory
    @Inject
    lateinit var appConfiguration: AppConfig

    /**
     * Assigned in onCreateView, so load() called before the view is created throws, because this
     * property is lateinit.
     */
    private lateinit var viewModel: MyLibraryViewModel
    /**
     * These getters read args on every access and are not cached, so changes to args show up on
     * the next read.
     */
    private val cid get() = args.getString("cid")
    private val date get() = args.getString("date")
    private val libraryTag = "MyLibrary"
    /**
     * Reads the saved mode on every access and defaults to Grid. onItemDownloaded saves under the
     * same libraryTag, so the next read returns the newly chosen mode.
     */
    private val viewMode get() = EnumPrefs.load(libraryTag, LocalStoreViewMode.Grid)
    /**
     * For example, cid "abc" gives details mode, while a null cid gives the full list.
     */
    private val isInDetails
        get() = !cid.isNullOrEmpty()

    /**
     * Null when the layout has no filter panel. It is cleared in onDestroyView so no destroyed
     * view is kept.
     */
    private var filterPanel: DownloadedFilterPanelView? = null
    /**
     * Prefers the tvFilterPanel view and falls back to filterPanelMenu, because layouts name this
     * menu differently.
     */
    private var filterPanelMenu: View? = null
    /**
     * Taken from the inflated layout before any change, so updateFilterPanelVisibility can restore
     * the layout's own value rather than forcing VISIBLE.
     */
    private var initialFilterPanelVisibility: Int = View.GONE
    /**
     * Set from whether the layout has filterPanelContainer. It decides whether back and item
     * opening close the sliding panel or the popup.
     */
    private var hasFullscreenFilterPanel: Boolean = false
    /**
     * Holds the most recent popup so onMyLibraryItemOpened can dismiss it. Each popup opening
     * replaces it.
     */
    private var filterPopup: FilterPopupWindow? = null

    private lateinit var articlesViewViewModel: ArticlesViewModel
    /**
     * Inflated from a stub in setupSearch, and null until then. Being null again after
     * onDestroyView lets a new view inflate a fresh one.
     */
    private var smartFlowView: ArticleView? = null

    /**
     * Order matters here: injection must come first because viewModelProvider is used on the next
     * lines, and the filter is set before the observers attach.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        PublicationsViewInjector.component.injectBannerController(this)

        // View mode events posted from the more popup reach onLocalStoreChanged through this
        // subscription. Its disposal goes with the other disposables.
        disposables.add(RxBus.getInstance().ofType(DownloadViewModeEvent::class.java).subscribe(::onLocalStoreChanged))

        articlesViewViewModel = ViewModelProvider(viewModelStore, viewModelProvider)[ArticlesViewModel::class.java]
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider)[MyLibraryViewModel::class.java]
        viewModel.setFilter(cid, date)
        viewModel.openItem.observe(lifecycleWrapper, ::onMyLibraryItemOpened)
        viewModel.services.observe(lifecycleWrapper, ::onServiceSelected)

        val view = inflater.inflate(LayoutRes.viewcontrollerMylibrary, container, false)

        // A layout with this container shows the filter panel fullscreen. A layout without it uses
        // the popup path.
        hasFullscreenFilterPanel = view.findViewById<View?>(ViewIds.filterPanelContainer) != null

        // Edit mode swaps which of the two toolbars is shown.
        disposables.add(viewModel.editMode.subscribe { isEditMode -> onEditModeChanged(view, isEditMode) })

        view.findViewById<ToolbarActionsView>(ViewIds.actionsToolbar).bind(viewModel)

        // The back arrow appears only in details mode, because the top-level library has nothing
        // to go back to.
        val hideback = !isInDetails

        filterPanel = view.findViewById(ViewIds.filterPanel)
        filterPanelMenu = view.findViewById(ViewIds.tvFilterPanel) ?: view.findViewById(ViewIds.filterPanelMenu)
        // Captured before updateFilterPanelVisibility changes it.
        initialFilterPanelVisibility = filterPanel?.visibility ?: View.GONE
        // With no current value the size counts as 0, and any size of 0 or 1 hides the panel. For
        // example, 3 items restore the captured visibility.
        updateFilterPanelVisibility((viewModel.items.value?.size ?: 0) <= 1)
        filterPanel?.bind(viewModel)

        view.findViewById<View>(ViewIds.tvAllDownloaded)?.setOnClickListener { onFilterPanelCloseClicked(it) }
        view.findViewById<View>(ViewIds.filterPanelFullscreenContainer)?.setOnClickListener { onFullscreenCloseClicked(it) }

        // The collapsing layout's own title is turned off, so the title shown is the one set on
        // mainToolbar below.
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).apply {
            isTitleEnabled = false
        }
        view.findViewById<Toolbar>(ViewIds.mainToolbar).apply {
            navigationIcon = if (hideback) null else view.resources.getDrawable(DrawableIds.backArrow, null)
            title = this@MyLibraryController.title
            // A single publication is treated as the empty state. distinctUntilChanged() passes only
            // real changes, so the menu listener is not rebound on every emission.
            disposables.add(
                    viewModel.items
                            .map(::hasSingleCid)
                            .distinctUntilChanged()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { onEmptyStateChanged(view, it) }
            )
            setNavigationOnClickListener { onBackClicked(it) }
        }

        // Bound once here, then again on each items emission and each view mode change, replacing
        // the earlier listener every time.
        view.bindMoreButton()
        disposables.add(viewModel.items.observeOn(AndroidSchedulers.mainThread()).subscribe { onItemsChanged(view, it) })

        view.findViewById<DownloadedView>(ViewIds.downloadsView).apply {
            bind(viewModel, viewMode)
        }
        // The search view may be missing from the layout, and setupSearch accepts null.
        view.setupSearch(view.findViewById(ViewIds.filterPanelSearch))

        // Entries tapped in the downloads list arrive here and are opened by
        // onDownloadedNavigation.
        disposables.add(viewModel.downloadedNavigation.subscribeOn(AndroidSchedulers.mainThread()).subscribe { onDownloadedNavigation(it) })

        return view
    }

    /**
     * Sets this screen's launch filter (cid and date) on the items again, as onCreateView does;
     * the next items load then lists that title only.
     */
    fun load() = viewModel.setFilter(cid, date)

    /**
     * Only the event's mode is used. It is handed on so it can be saved and the list rebound.
     */
    private fun onLocalStoreChanged(event: DownloadViewModeEvent) {
        onItemDownloaded(event.mode)
    }

    /**
     * In details mode the menu stays hidden whatever the items are. Clearing the listener when
     * empty means a hidden menu cannot react to a tap.
     */
    private fun onEmptyStateChanged(view: View, isEmpty: Boolean) {
        filterPanelMenu?.visibility = if (isEmpty || isInDetails) View.GONE else View.VISIBLE
        if (isEmpty) {
            filterPanelMenu?.setOnClickListener(null)
        } else {
            filterPanelMenu?.setOnClickListener { onFilterPanelMenuClicked(view, it) }
        }
    }

    /**
     * On a tablet this always opens the panel. On a phone it toggles, so with the panel VISIBLE it
     * passes false and hides it, and otherwise passes true.
     */
    private fun onFilterPanelMenuClicked(view: View, clickedView: View) {
        if (isInDetails) return
        if (view.isInEditMode) return
        setFullscreenFilterPanelVisibility(DisplayUtils.isTablet() || view.findViewById<View>(ViewIds.filterPanel).visibility != View.VISIBLE)
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onItemsChanged(view: View, items: List<PublicationConfig>) {
        view.bindMoreButton()
    }

    /**
     * A DatedEntry opens through themeHolder.openNewOrder with its cid, date and cached flag. A
     * LibraryItemEntry opens an existing issue by its item's issueDate. Any other entry is
     * ignored, and the early return keeps a DatedEntry out of the second branch.
     */
    private fun onDownloadedNavigation(entry: BaseEntry) {
        if (entry is DatedEntry) {
            val navigator = AppContainer.peekInstance().themeHolder
            navigator.openNewOrder(activityRouter,
                    entry.cid,
                    null,
                    entry.date,
                    entry.isCached,
                    -1)
            return
        }

        if (entry is LibraryItemEntry) {
            OpenNewspaperHelper.openExistingIssue(mainHost, entry.cid, entry.item.issueDate)
        }
    }

    /**
     * Exactly one toolbar is visible at a time: the actions toolbar in edit mode, the main toolbar
     * otherwise.
     */
    private fun onEditModeChanged(view: View, isEditMode: Boolean) {
        view.findViewById<View>(ViewIds.actionsToolbar).apply {
            visibility = if (isEditMode) View.VISIBLE else View.GONE
        }
        view.findViewById<View>(ViewIds.mainToolbar).apply {
            visibility = if (isEditMode) View.GONE else View.VISIBLE
        }
    }

    /**
     * The article view is destroyed and set to null so the next setupSearch can inflate a new one,
     * since it inflates only while the field is null.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        smartFlowView?.destroy()
        smartFlowView = null

        filterPanel = null
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    /**
     * Back first closes a visible fullscreen filter panel, then releases a visible article view.
     * Returning false lets the default back handling run.
     */
    override fun handleBack(): Boolean {
        if (hasFullscreenFilterPanel) {
            val filterPanel = view?.findViewById<DownloadedFilterPanelView?>(ViewIds.filterPanel)
            if (filterPanel?.visibility == View.VISIBLE) {
                setFullscreenFilterPanelVisibility(false)
                return true
            }
        }

        return smartFlowView?.takeIf { it.visibility == View.VISIBLE }?.run {
            release()
            true
        } ?: false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        smartFlowView?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Counts distinct cids: [A, A, B] gives 2, so false, while [A, A] and an empty list both give
     * true.
     */
    private fun hasSingleCid(items: List<PublicationConfig>): Boolean {
        return (items.map { it.cid }.toSet().count() <= 1)
    }

    /**
     * Falls back to the My Library string when args carry no "title". onMyLibraryItemOpened passes
     * the item title under this key to the next screen.
     */
    override val title: String?
        get() = args.getString("title") ?: getStringRes(StringRes.myLibrary)

    /**
     * Marks the My Library navigation button, starts an async sync of the whole library, and runs
     * the permissions adapter's openLibrary step. super.onAttach runs last, after this setup.
     */
    override fun onAttach(view: View) {
        navBarController.setActiveButton(this, NavigationBarManager.NavigationItem.MY_LIBRARY)

        AppContainer.peekInstance().library.syncAllAsync()
        activity?.also { activity ->
            AppContainer.peekInstance().permissionsAdapter.openLibrary(activity)
            (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.apply {
                // Clears the notification posted under id 100, if one is showing.
                cancel(100)
            }
        }

        super.onAttach(view)
    }

    /**
     * Without an activity no dialog is shown. The option matching the current autoCleanup value is
     * preselected, and a pick goes to onAutoCleanUpPeriodSelected.
     */
    private fun showAutoCleanUpDialog() {
        val context = activity ?: return
        AlertDialog.Builder(context, StyleRes.dialogTheme)
                .let { builder ->
                    builder.setTitle(StringRes.autoCleanUp)
                    val options = GeneralSettingsFragment.DurationOptions()
                    val selectedIndex = options.indexOf(AppContainer.peekInstance().userProvider.autoCleanup)
                    builder.setSingleChoiceItems(options.labels, selectedIndex) { dialog, which ->
                        onAutoCleanUpPeriodSelected(options, dialog, which)
                    }
                    builder.setNegativeButton(StringRes.cancel, ::onAutoCleanUpCancelled)
                    builder.show()
                }
    }

    /**
     * Extension on the root view that sets the more button's click listener, with this root view
     * as the popup anchor.
     */
    private fun View.bindMoreButton() {
        findViewById<ImageView>(ViewIds.moreButton).setOnClickListener { onMoreMenuClicked(this) }
    }

    /**
     * Builds the more menu: two headers built with first argument 1 and no icon, then List and
     * Grid rows checked against the saved viewMode, then Select and Auto clean-up rows. Each row's
     * action dismisses the popup first.
     */
    private fun onMoreMenuClicked(anchor: View) {
        FixedWidthPopup.create(anchor.context).also { popup ->

            val settings = ArrayList<PopupItem>()
            settings += PopupItem(1, 0, anchor.context.getString(StringRes.headerViewMode), null, null)
            settings += PopupItem(0, DrawableIds.listIcon, anchor.context.getString(StringRes.listView), null, viewMode == LocalStoreViewMode.List) { _, _, _ -> onListViewSelected(popup) }
            settings += PopupItem(0, DrawableIds.gridIcon, anchor.context.getString(StringRes.gridView), null, viewMode == LocalStoreViewMode.Grid) {_, _, _ -> onGridViewSelected(popup)}
            settings += PopupItem(1, 0, anchor.context.getString(StringRes.manageHeader), null, null)
            settings += PopupItem(0, DrawableIds.selectIcon, anchor.context.getString(StringRes.selectItems), null) {
                _, _, _ -> onEditModeMenuClicked(popup)
            }.apply {
                // Select is disabled when the items value is null or empty, so it cannot be used
                // on an empty library.
                isEnabled = !(viewModel.items.value.isNullOrEmpty())
                setLayoutRes(LayoutRes.popupItem)
            }
            settings += PopupItem(0, DrawableIds.autoCleanUpIcon, anchor.context.getString(StringRes.autoCleanUp), null, false) {
                _, _, _ -> onAutoCleanUpClicked(popup)
            }.apply {
                val autoCleanUpDays = AppContainer.peekInstance().userProvider.autoCleanup
                // A stored -1 shows the off text. Any other value fills the days string, so 7 is
                // shown through autoCleanUpDays with 7.
                subtitle = when(autoCleanUpDays) {
                    -1 -> anchor.context.getString(StringRes.autoCleanUpOff)
                    else -> anchor.context.getString(StringRes.autoCleanUpDays, autoCleanUpDays)
                }
                setLayoutRes(LayoutRes.popupItem)
            }

            popup.setAdapter(CheckedPopupAdapter(anchor.context, settings))
            popup.setAnchorView(anchor.findViewById(ViewIds.moreButton))
            // Puts a 16dp gap, converted to pixels, between the popup and its anchor.
            popup.verticalOffset = DisplayUtils.dpToPx(16)
            popup.show()
        }
    }

    /**
     * The mode is posted on RxBus rather than applied here. onLocalStoreChanged receives it, saves
     * it and rebinds, and any other subscriber gets the same event.
     */
    private fun onListViewSelected(popup: FixedWidthPopup) {
        popup.dismiss()
        RxBus.getInstance().post(DownloadViewModeEvent(LocalStoreViewMode.List))
    }

    private fun onGridViewSelected(popup: FixedWidthPopup) {
        popup.dismiss()
        RxBus.getInstance().post(DownloadViewModeEvent(LocalStoreViewMode.Grid))
    }

    /**
     * Closes the popup before asking the view model to set loading to true.
     */
    private fun onEditModeMenuClicked(popup: FixedWidthPopup) {
        popup.dismiss()
        viewModel.setLoading(true)
    }

    private fun onAutoCleanUpClicked(popup: FixedWidthPopup) {
        popup.dismiss()
        showAutoCleanUpDialog()
    }

    /**
     * Any index above 0 maps to durations one slot earlier: which 2 stores durations[1]. The new
     * value is saved on the user provider, then an async refresh of library items is requested.
     */
    private fun onAutoCleanUpPeriodSelected(options: GeneralSettingsFragment.DurationOptions, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // the first option switches auto clean-up off
        val newDays = when(which) {
            0 -> -1
            else -> options.durations[which - 1]
        }
        AppContainer.peekInstance().userProvider.autoCleanup = newDays
        AppContainer.peekInstance().library.refreshItemsAsync()
    }

    private fun onAutoCleanUpCancelled(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * This and onFullscreenCloseClicked both only hide the panel, animated when the layout holds
     * an inline panel.
     */
    private fun onFilterPanelCloseClicked(view: View) {
        setFullscreenFilterPanelVisibility(false)
    }

    private fun onFullscreenCloseClicked(view: View) {
        setFullscreenFilterPanelVisibility(false)
    }

    /**
     * The observer fires with null after the reset below, so null is ignored. Posting null clears
     * the stored value so the same item is not opened again when the observer is attached anew.
     */
    private fun onMyLibraryItemOpened(item: MyLibraryItem?) {
        if (item == null) return
        viewModel.openItem.postValue(null)

        if (hasFullscreenFilterPanel) {
            setFullscreenFilterPanelVisibility(false)
        } else {
            filterPopup?.dismiss()
        }
        // The opened item's cid and title go into the new screen's args under the same keys this
        // controller reads.
        navigationController.showController(router, ArticleStateFragment::class.java, Bundle().apply {
            putString("cid", item.cid)
            putString("title", item.title)
        })
    }

    /**
     * Follows the same null-then-reset pattern as onMyLibraryItemOpened, so a service's confirm
     * dialog is shown once for each selection.
     */
    private fun onServiceSelected(service: Service?) {
        if (service == null) return
        viewModel.services.postValue(null)

        ServiceDialogs.showConfirmDialogFor(service, this)
    }

    /**
     * With an inline panel, the fullscreen container is animated on translationY for 250 ms. For a
     * view 1200px tall, showing moves it from 1200 to 0 and hiding moves it from 0 to 1200.
     * Without an inline panel, a drop-down popup is shown instead, and the visible flag is not
     * read. With no view, nothing happens.
     */
    private fun setFullscreenFilterPanelVisibility(visible: Boolean) {
        val view = this.view ?: return
        val filterView = view.findViewById<DownloadedFilterPanelView?>(ViewIds.filterPanel)
        val filterPanelFullscreen = view.findViewById<View?>(ViewIds.filterPanelContainer)
        val filterPanelBgFullscreen = view.findViewById<View?>(ViewIds.filterPanelFullscreenContainer)

        if (filterView != null) {
            val viewHeight = this.view?.height?.toFloat() ?: 0f
            ObjectAnimator.ofFloat(view.findViewById<View>(ViewIds.filterPanelFullscreenContainer), "translationY", if (visible) viewHeight else 0f, if (visible) 0f else viewHeight).apply {
                duration = 250
                interpolator = AccelerateDecelerateInterpolator()
                // The show listener makes the views visible at the start so the slide-in can be
                // seen. The hide listener removes them only at the end.
                if (visible) {
                    addListener(FilterPanelShowListener(filterView, filterPanelFullscreen, filterPanelBgFullscreen))
                } else {
                    addListener(FilterPanelHideListener(filterView, filterPanelFullscreen, filterPanelBgFullscreen))
                }
                start()
            }
            return
        }

        // no inline filter panel in this layout: show it as a drop-down popup instead
        FilterPopupWindow(view.context).also { popup ->
            filterPopup = popup
            popup.setModel(viewModel)
            popup.showAsDropDown(view.findViewById(ViewIds.tvFilterPanel))
        }
    }

    /**
     * The pref is saved first so viewMode and the popup check marks reflect the new mode. If no
     * view exists, only the pref and the view model's cid are updated.
     */
    private fun onItemDownloaded(mode: LocalStoreViewMode) {
        EnumPrefs.save(mode, libraryTag)
        viewModel.cid = cid
        val view = view ?: return
        view.bindMoreButton()
        view.findViewById<DownloadedView>(ViewIds.downloadsView).bind(viewModel, mode)
    }

    /**
     * Connectivity and the smart search flag are checked once, when this runs. The search button
     * is shown only when both allow it, and its tap opens the filter or prompt.
     */
    private fun View.setupSearch(searchView: SearchView?) {
        val offline = !NetworkMonitor.isNetworkConnected()
        val hasSearch = appConfiguration.featureFlags.isSmartSearchEnabled && !offline
        findViewById<View?>(ViewIds.searchButton)?.also {
            it.setOnClickListener { onSearchClicked(it) }
            it.visibility = if (hasSearch) View.VISIBLE else View.GONE
        }
        searchView?.apply {
            visibility = if (hasSearch) View.VISIBLE else View.INVISIBLE
            visibility = View.INVISIBLE
            setHint(searchView.resources.getString(StringRes.searchHint))
            if (hasSearch) {
                restoreQuery()
            }
        }
        // The article view is inflated only when the search view is visible at this point and none
        // exists yet. It starts INVISIBLE and is then linked to the search view, the search
        // controller and the articles view model.
        if (searchView != null && searchView.visibility == View.VISIBLE && smartFlowView == null) {
            findViewById<ViewStub?>(ViewIds.smartFlowStub)?.inflate()
            smartFlowView = findViewById(ViewIds.smartFlowView)
            smartFlowView?.visibility = View.INVISIBLE
            smartFlowView?.setMyLibraryClickFinish(false)
            smartFlowView?.setListener(MyLibrarySmartFlowListener(searchView, this@MyLibraryController))
            smartFlowView?.also { _smartFlowView ->
                searchView.smartFlowView = _smartFlowView
                searchView.controller.setListener(::handleSearchAction)
                smartFlowView?.attachTo(
                        ArticleHtmlController.ViewMode.Search,
                        null,
                        ArticleSource(),
                        lifecycleWrapper,
                        articlesViewViewModel,
                        router
                )
            }
        }
    }

    /**
     * The tap opens the filter-or-prompt flow with a filter covering all items. The tapped view is
     * not used.
     */
    private fun onSearchClicked(it: View) {
        navigationController.openFilterOrPrompt(router, true, createAllFilter(), false)
    }

    /**
     * Returns false when no article view exists. Otherwise the query is applied on the UI thread
     * and true is returned right away, without waiting for it to be applied.
     */
    private fun handleSearchAction(search: SearchQuery): Boolean {
        return smartFlowView?.let { smartFlowView ->
            activity?.runOnUiThread { smartFlowView.applySearchAction(search) }
            true
        } ?: false
    }

    private fun ArticleView.applySearchAction(search: SearchQuery) {
        setSearch(search)
    }

    /**
     * Details mode and an empty list both force GONE. Otherwise the visibility captured from the
     * layout is restored.
     */
    private fun updateFilterPanelVisibility(isListEmpty: Boolean) {
        filterPanel?.visibility = if (isInDetails || isListEmpty) {
            View.GONE
        } else {
            initialFilterPanelVisibility
        }
    }

    /**
     * Links article view events back to this screen. Going back reloads the article view, a flag
     * change restores the search query, a page visibility change rebuilds the options menu on a
     * BaseActivity, and a selected article is shown.
     */
    class MyLibrarySmartFlowListener(
        private val view: SearchView,
        private val controller: MyLibraryController
    ): ArticleHtmlWebViewRoot.Listener() {
        override fun onGoBack() {
            controller.smartFlowView?.reload()
        }

        override fun onFlagsChanged(article: Article?, isRotated: Boolean, isStartFromBeginning: Boolean) {
            view.restoreQuery()
        }

        override fun onPageVisibilityChanged() {
            (controller.activity as? BaseActivity)?.supportInvalidateOptionsMenu()
        }

        override fun onArticleSelected(article: Article) {
            controller.smartFlowView?.setArticle(article)
        }

    }

    /**
     * The views become GONE only when the animation ends, so the panel stays on screen while
     * sliding out. A cancel leaves their visibility unchanged.
     */
    class FilterPanelHideListener(
        private val filterPanel: DownloadedFilterPanelView,
        private val filterPanelFullscreen: View?,
        private val filterPanelBgFullscreen: View?
    ) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            filterPanel.visibility = View.GONE
            filterPanelFullscreen?.visibility = View.GONE
            filterPanelBgFullscreen?.visibility = View.GONE
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationStart(animator: Animator) {
        }

    }

    /**
     * The views become VISIBLE as soon as the animation starts, so the slide-in is seen from its
     * first frame.
     */
    class FilterPanelShowListener(
        private val filterPanel: DownloadedFilterPanelView,
        private val filterPanelFullscreen: View?,
        private val filterPanelBgFullscreen: View?
    ) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationStart(animator: Animator) {
            filterPanel.visibility = View.VISIBLE
            filterPanelFullscreen?.visibility = View.VISIBLE
            filterPanelBgFullscreen?.visibility = View.VISIBLE
        }

    }
}
