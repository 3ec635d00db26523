/*
 * Runs a search screen that shows either a suggestions list or a tabbed results pager, switching
 * between them as the query becomes empty or not. onCreateView injects dependencies, gets the
 * SearchViewModel, subscribes to its LiveData and then wires up the views. The view references are
 * cleared in onDestroyView, but the view model stays. Changes from the view model go to companion
 * helpers that take the controller as an explicit parameter. User actions on the search field,
 * suggestions and tabs are sent back to the view model. Router change listeners are added on
 * attach and removed on detach, so the search field drops focus during navigation.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.SearchItem
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.core.getOrNull as dataOrNull
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.publications.adapter.ArticleSelectionListener
import com.evsanor.pressreader.android.publications.adapter.SearchPagerAdapter
import com.evsanor.pressreader.android.publications.adapter.SearchPagerAdapter.SearchTab
import com.evsanor.pressreader.android.publications.view.SearchSuggestionsView
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import com.evsanor.pressreader.android.view.FrameLayoutInterceptingTouches
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.SearchView
import com.evsanor.pressreader.android.view.TouchInterceptor
import com.evsanor.pressreader.android.view.bindStatus
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import javax.inject.Inject

class PublicationSearchController(arguments: Bundle) : BaseController(arguments), ArticleSelectionListener {

    /**
     * These three are filled by the injector call at the start of onCreateView; reading any of
     * them before that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    @Inject
    lateinit var openBookHelper: OpenBookHelper

    @Inject
    lateinit var booksRepository: BookService

    /**
     * Set in bindViews and cleared in onDestroyView, so every use goes through a null-safe call.
     */
    private var searchView: SearchView? = null
    private var suggestionsView: SearchSuggestionsView? = null
    /**
     * Assigned in initViewModel; the companion helpers and the touch interceptor read it.
     */
    private lateinit var viewModel: SearchViewModel
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null

    /**
     * Any transition started by either router, push or pop, takes focus away from the search
     * field.
     */
    private val routerListener = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(
            to: Controller?,
            from: Controller?,
            isPush: Boolean,
            container: ViewGroup,
            handler: ControllerChangeHandler,
        ) {
            searchView?.dismissFocus()
        }

        override fun onChangeCompleted(
            to: Controller?,
            from: Controller?,
            isPush: Boolean,
            container: ViewGroup,
            handler: ControllerChangeHandler,
        ) = Unit
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?,
    ): View {
        // Must run before initViewModel, which needs viewModelProvider, and before setupViewPager,
        // which passes openBookHelper and booksRepository to the adapter.
        com.evsanor.pressreader.android.di.PublicationsViewInjector.component.injectSettingsController(this)

        val view = inflater.inflate(R.layout.controller_publication_search, container, false)

        // The view model must exist before bindViews, because the pager and search view setup read
        // searchType, the feature flags and the saved query from it.
        initViewModel()
        bindViews(view)

        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // The anonymous listener captures this controller, so it is detached before the view
        // reference is dropped.
        suggestionsView?.clickedListener = null
        suggestionsView = null
        searchView = null
        tabLayout = null
        viewPager = null

        disposables.clear()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // This mirrors onAttach, so repeated attach and detach cycles do not stack duplicate
        // listeners on the routers.
        tabRouter?.removeChangeListener(routerListener)
        activityRouter?.removeChangeListener(routerListener)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        tabRouter?.addChangeListener(routerListener)
        activityRouter?.addChangeListener(routerListener)

        // activity!! assumes the controller is hosted by an activity when it attaches, and throws
        // otherwise.
        AppContainer.peekInstance().permissionsAdapter.trackSearchActivated(activity!!, "")
    }

    /**
     * Used as the "see all" callback from the pager adapter. getTabIndex gives null with no
     * adapter and -1 for a tab not in adapter.tabs, so both cases skip the page change. For
     * example, with tabs [All, Publications, Articles], Articles gives index 2.
     */
    override fun onItemSelected(
        destination: SearchTab,
    ) {
        val index = getTabIndex(destination)

        if (index != null && index >= 0) {
            // Detaching the tab listener while the page changes from code keeps the tab selection
            // that this triggers from reaching tabSelectedListener; the when below reports the
            // destination instead.
            tabLayout?.removeOnTabSelectedListener(tabSelectedListener)
            viewPager?.setCurrentItem(index, true)
            tabLayout?.addOnTabSelectedListener(tabSelectedListener)
        }

        val tracker = AppContainer.peekInstance().permissionsAdapter

        when (destination) {
            SearchTab.Publications -> tracker.onPause()
            SearchTab.Articles -> tracker.onRefresh()
            SearchTab.Interests -> tracker.onResume()
            SearchTab.Books -> tracker.onDestroy()
            else -> Unit
        }
    }

    /**
     * Looks up the SearchTab for the tapped position. Position 0, and any position outside
     * adapter.tabs, makes no tracker call.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            val adapter = viewPager?.adapter as? SearchPagerAdapter ?: return

            if (tab != null && tab.position > 0 && tab.position < adapter.tabs.size) {
                val tracker = AppContainer.peekInstance().permissionsAdapter

                // tabs is converted to a list so it can be indexed, and its order is taken to
                // match the pager pages, the same rule getTabIndex relies on.
                when (adapter.tabs.toList()[tab.position]) {
                    SearchTab.Publications -> tracker.onDismiss()
                    SearchTab.Articles -> tracker.onClose()
                    SearchTab.Interests -> tracker.onCancel()
                    SearchTab.Books -> tracker.onOpen()
                    else -> Unit
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?): Unit = Unit
        override fun onTabReselected(tab: TabLayout.Tab?): Unit = Unit
    }

    /**
     * These helpers receive the controller explicitly as this_ and are reached only from the
     * observers and listeners set up in this class.
     */
    companion object {
        private fun updateVisibility(this_: PublicationSearchController, isSearchMode: Boolean) {
            // A null searchType, or All, counts as no tab chosen. For example, an empty query with
            // Books selected leaves the tabs visible, hides the pager and shows the suggestions.
            // An empty query with All shows only the suggestions.
            val isTabSelected = this_.viewModel.searchType.value.let { it != null && it != SearchTab.All }

            this_.tabLayout?.visibility = if (isSearchMode || isTabSelected) View.VISIBLE else View.GONE
            this_.viewPager?.visibility = if (isSearchMode) View.VISIBLE else View.GONE
            this_.suggestionsView?.visibility = if (isSearchMode) View.GONE else View.VISIBLE
        }

        private fun onClearSearchRequested(this_: PublicationSearchController, clearRequested: Boolean?) {
            // Any non-null value, true or false, is a clear request. Writing null back makes the
            // next delivery a no-op.
            if (clearRequested != null) {
                this_.searchView?.dismissFocus()
                this_.viewModel.resultsVisible.value = null
            }
        }

        private fun onSearchProgressChanged(this_: PublicationSearchController, inProgress: Boolean) {
            this_.searchView?.setInProgress(inProgress)
        }

        private fun onErrorMessage(this_: PublicationSearchController, errorMessage: String?) {
            // Resetting to null after the toast keeps LiveData from showing the same message again
            // when it redelivers its last value to an observer that becomes active.
            if (!errorMessage.isNullOrEmpty()) {
                Toast.makeText(this_.activity, errorMessage, Toast.LENGTH_LONG).show()
                this_.viewModel.errorMessage.value = null
            }
        }

        private fun onBookSelected(this_: PublicationSearchController, book: Book?) {
            if (book != null) {
                // Cleared before navigating, so a redelivered value does not open the same book
                // twice.
                this_.viewModel.selectedBook.value = null

                val args = Bundle()
                args.putSerializable("BookDetailsViewController.Book", book)
                AppContainer.peekInstance().themeHolder.openControllerWithBundle(this_.activityRouter, args)
            }
        }

        private fun setTabText(adapter: SearchPagerAdapter, tab: TabLayout.Tab, position: Int) {
            tab.text = adapter.getPageTitle(position)
        }

        /**
         * The delivered value is not used; updateSearchResultsState reads historyAndSuggestions
         * again itself.
         */
        private fun onSearchResultsChanged(this_: PublicationSearchController, results: Resource<*>?) {
            this_.updateSearchResultsState()
        }

        /**
         * Likewise, updateLoadingState reads suggestions again rather than using the catalog
         * argument.
         */
        private fun onCatalogChanged(this_: PublicationSearchController, catalog: Resource<*>?) {
            this_.updateLoadingState()
        }

        private fun retrySearch(this_: PublicationSearchController) {
            this_.viewModel.retryPendingSearch()
        }
    }

    /**
     * Returns early without a view or a suggestions value. A successful but empty result shows the
     * no-results message with the current query. Any other state is bound to the status view, and
     * its data, if any, is shown as suggestions.
     */
    private fun updateLoadingState() {
        val view = view ?: return
        val catalog = viewModel.suggestions.value ?: return

        if (isResultEmpty()) {
            getFormattedString(R.string.search_no_results, viewModel.getSearchQuery())?.let { message ->
                view.findViewById<LoadingStatusView>(R.id.loading_status)?.showMessage(message)
            }
        } else {
            catalog.bindStatus(view.findViewById<LoadingStatusView>(R.id.loading_status))
            catalog.dataOrNull()?.let { suggestions ->
                suggestionsView?.showSuggestions(suggestions)
            }
        }
    }

    private fun updateSearchResultsState() {
        val view = view ?: return
        val results = viewModel.historyAndSuggestions.value ?: return

        results.bindStatus(view.findViewById<LoadingStatusView>(R.id.loading_status))
        results.dataOrNull()?.let { suggestions ->
            suggestionsView?.showSuggestions(suggestions)
        }
    }

    /**
     * Scoped to this controller's viewModelStore. A missing argument counts as false, and
     * observers are registered only after initialize.
     */
    private fun initViewModel() {
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider).get(SearchViewModel::class.java)
        viewModel.initialize(args.getBoolean("opened_from_downloaded", false))
        observeViewModel()
    }

    /**
     * Only a Success with an empty value counts as empty; null, loading or error states give
     * false.
     */
    private fun isResultEmpty(): Boolean {
        return viewModel.suggestions.value.let { suggestions ->
            (suggestions is Resource.Success && suggestions.value.isEmpty())
        }
    }

    /**
     * isNewFlowEnabled picks, once, which of the two result streams is observed. Both feed the
     * same status view and suggestion list.
     */
    private fun observeViewModel() = with(viewModel) {
        if (isNewFlowEnabled()) {
            historyAndSuggestions.observe(lifecycleWrapper) { onSearchResultsChanged(this@PublicationSearchController, it) }
        } else {
            suggestions.observe(lifecycleWrapper) { onCatalogChanged(this@PublicationSearchController, it) }
        }

        // true means a non-empty query, which switches the screen into results mode.
        getQueryNotEmptyState().observe(lifecycleWrapper) { updateVisibility(this@PublicationSearchController, it) }
        resultsVisible.observe(lifecycleWrapper) { onClearSearchRequested(this@PublicationSearchController, it) }
        // Its value is passed to the search view as the in-progress flag.
        getEmptyState().observe(lifecycleWrapper) { onSearchProgressChanged(this@PublicationSearchController, it) }
        errorMessage.observe(lifecycleWrapper) { onErrorMessage(this@PublicationSearchController, it) }
        selectedBook.observe(lifecycleWrapper) { onBookSelected(this@PublicationSearchController, it) }
    }

    /**
     * Returns silently if either the pager or the tab layout is missing from the layout.
     */
    private fun setupViewPager() {
        val pager = viewPager ?: return
        val layout = tabLayout ?: return
        val adapter = SearchPagerAdapter(
            activity = activity as ActivityResultRouter,
            currentRouter = router,
            viewLifecycleOwner = lifecycleWrapper,
            viewModel = viewModel,
            searchPagerSeeAllListener = this,
            showAll = true,
            showPublications = true,
            showArticles = true,
            showInterests = viewModel.isInterestsEnabled(),
            showBooks = viewModel.isBooksEnabled(),
            openBookHelper = openBookHelper,
            booksRepository = booksRepository
        )

        pager.apply {
            // A limit equal to the tab count keeps every page created once it has been built.
            offscreenPageLimit = adapter.tabs.size
            this.adapter = adapter

            val indexToSelect = getTabIndex(viewModel.searchType.value)

            // A restored tab is selected only when its index is above 0; index 0 is already the
            // default, and -1 or null is skipped. For example, Articles at index 2 of 4 tabs opens
            // page 2.
            if (indexToSelect != null && indexToSelect > 0 && indexToSelect < adapter.itemCount) {
                currentItem = indexToSelect
            }

            // Every page change writes the tab back to searchType, which updateVisibility reads.
            // Moving onto Articles from a different tab re-runs the pending search, for example
            // All to Articles, but a repeated Articles does not. A cleared weak reference makes
            // both calls no-ops.
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

                private val weakViewModel = WeakReference(viewModel)
                private var previousTab: SearchTab = SearchTab.All

                override fun onPageSelected(position: Int) {
                    val currentTab = adapter.tabs.toList()[position]

                    if (currentTab != previousTab && currentTab == SearchTab.Articles) {
                        weakViewModel.get()?.retryPendingSearch()
                    }

                    previousTab = currentTab
                    weakViewModel.get()?.searchType?.value = currentTab
                }
            })

            // The mediator titles each tab from the adapter and keeps the tab and page selection
            // in step. The tracking listener is added only after it is attached.
            TabLayoutMediator(layout, this) { tab, position ->
                setTabText(adapter, tab, position)
            }.attach()

            layout.addOnTabSelectedListener(tabSelectedListener)
        }
    }

    private fun bindViews(view: View) {
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.view_pager)
        setupViewPager()

        suggestionsView = view.findViewById<SearchSuggestionsView>(R.id.search_suggestions)?.also { suggestions ->
            setupSuggestions(suggestions)
        }

        searchView = view.findViewById<SearchView>(R.id.search_view)?.also { search ->
            setupSearchView(search)
        }

        // Returning false never consumes the event, so child views still receive every touch.
        view.findViewById<FrameLayoutInterceptingTouches>(R.id.touch_interceptor_container)?.setInterceptTouchListener(object : TouchInterceptor {
            override fun intercept(ev: MotionEvent?): Boolean {
                // A tap released anywhere while search is shown removes focus from the search field
                if (viewModel.getQueryNotEmptyState().value == true && ev?.action == MotionEvent.ACTION_UP) {
                    searchView?.dismissFocus()
                }
                return false
            }
        })
    }

    /**
     * The hint depends on the interests flag. The saved query is written before this listener is
     * assigned, so restoring it does not go through onQueryChanged.
     */
    private fun setupSearchView(view: SearchView) {
        if (viewModel.isInterestsEnabled()) {
            view.setHint(R.string.search_hint_with_interests)
        } else {
            view.setHint(R.string.search_hint)
        }

        view.setText(viewModel.getSearchQuery())
        view.findViewById<ImageView>(R.id.search_mag_icon)?.setImageResource(R.drawable.ic_arrow_back)
        view.listener = (object : SearchView.SearchViewListener {
            override fun onFocusLost(): Unit = Unit
            override fun onSearchSubmitted(): Unit = retrySearch(this@PublicationSearchController)
            // Each text change starts a search; submitting only retries the pending one.
            override fun onQueryChanged(text: String): Unit = viewModel.search(text)
            override fun onClearClicked(): Unit = Unit
        })

        view.showBackIcon = true
        view.forceShowBackIcon = true
        // The magnifier icon is replaced by a back arrow and acts as back navigation. The close
        // button resets the search.
        view.setMagIconClickListener { activity?.onBackPressed() }
        view.setCloseClickListener { viewModel.resetSearch() }
        view.focusSearchField()
    }

    private fun setupSuggestions(view: SearchSuggestionsView) {
        view.clickedListener = (object : SearchSuggestionsView.SuggestionClickListener {
            override fun onSuggestionsDismissed() {
                viewModel.observeNetworkState()
            }

            // Setting the text may start a search through onQueryChanged. On the articles tab, the
            // retry is posted to the view's queue so it runs after that.
            override fun onSuggestionClicked(name: String, isRecentSearch: Boolean) {
                searchView?.setText(name)
                searchView?.dismissFocus()

                if (viewModel.isArticlesTab()) {
                    searchView?.post { retrySearch(this@PublicationSearchController) }
                }

                if (isRecentSearch) {
                    AppContainer.peekInstance().permissionsAdapter.onPrevious()
                }
            }
        })
    }

    /**
     * Returns null for a null tab or a missing adapter, and -1 when the tab is not among the
     * adapter's tabs; callers check for both.
     */
    private fun getTabIndex(searchTab: SearchTab?): Int? {
        if (searchTab == null) {
            return null
        }

        return (viewPager?.adapter as? SearchPagerAdapter)?.tabs?.indexOf(searchTab)
    }
}
