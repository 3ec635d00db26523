/*
 * Shows the issues that match a newspaper filter passed in the arguments bundle, with a toolbar, a
 * filter view, and either a grid list or a recycler. onCreateView injects dependencies, builds the
 * view model from the filter, wires the views and starts observing. This order matters because
 * setupViews reads viewModel.isEnabled and observeViewModel renders the current result. Each
 * change to searchResult refreshes the toolbar through updateContent and then calls renderIssues.
 * Opening a catalog clones the current filter and opens it through the theme holder.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.publications.adapter.IssuesAdapter
import com.evsanor.pressreader.android.publications.view.PublicationsFilterView
import com.evsanor.pressreader.android.publications.view.PublicationsListToolbar
import com.evsanor.pressreader.android.publications.view.PublicationsListView
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.catalog.navigation.CatalogNavigator
import com.evsanor.pressreader.android.search.viewmodel.FilterDataSource
import com.evsanor.pressreader.android.search.viewmodel.HubSearchViewModel
import com.evsanor.pressreader.android.search.viewmodel.SearchResult
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.bindStatus
import javax.inject.Inject

class IssuesFragment(arguments: Bundle) : PublicationsBaseController(arguments),
    IssuesAdapter.Listener {
    companion object {
        /**
         * This is the bundle key for the NewspaperFilter that setupViewModel requires.
         */
        val filterKey = "filter"
    }

    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    private lateinit var viewModel: HubSearchViewModel

    /**
     * Both this view and listView are cleared in onDestroyView, so both are null while no view
     * exists.
     */
    private var recyclerView: RecyclerView? = null
    private var listView: PublicationsListView? = null

    private fun setupViews(view: View) {
        val toolbar = view.findViewById<PublicationsListToolbar>(R.id.toolbar)
        setToolbar(toolbar)

        setFilterView(view.findViewById<PublicationsFilterView>(R.id.filter))

        recyclerView = view.findViewById(R.id.recycler_view)

        listView = view.findViewById(R.id.list_view)
        listView?.setMode(LocalStoreViewMode.Grid)
        listView?.haveIssues = viewModel.isEnabled
        toolbar.setSearchIconVisible(false)
        // Applied after the toolbar is laid out, so the list and the recycler content start below
        // the controls; only the recycler's top padding changes.
        toolbar.doOnLaidOut { toolbar ->
            val topOffset = toolbar.resources.getDimensionPixelOffset(
                R.dimen.list_controls_offset
            )
            listView?.setTopOffset(topOffset)
            recyclerView?.let { recycler ->
                recycler.setPadding(recycler.paddingLeft, topOffset, recycler.paddingRight, recycler.paddingBottom)
            }
        }

        toolbar.setOnBackClickListener { router.handleBack() }

        view.findViewById<LoadingStatusView?>(R.id.notification_view)?.let { statusView ->
            statusView.button?.setOnClickListener {
                onRetryClick(it)
            }
        }

        toolbar.detailsListener = object : PublicationsListToolbar.Listener {
            override fun onViewModeChanged(mode: LocalStoreViewMode) = Unit

            override fun onFilterChanged(filter: NewspaperFilter) {
                // A filter that names a catalog id, either alone or in cidList, counts as a
                // search, and openFilterOrPrompt receives the negation of that.
                val isSearch = filter.cid != null || filter.cidList.isNotEmpty()
                navigationController.openFilterOrPrompt(router, false, filter, isSearch.not())
            }

            override fun onFilterSelected(filter: NewspaperFilter) = Unit
        }
    }

    private fun onRetryClick(view: View) {
        viewModel.refresh()
    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider)
            .get(HubSearchViewModel::class.java)
        // The !! makes a missing filter argument throw here.
        val filter = args.getParcelable<NewspaperFilter>(filterKey)!!
        viewModel.initialize(filter)
    }

    private fun renderIssues() {
        val root = view
        val result = viewModel.searchResult.value
        // Nothing renders before the view exists or while the result is missing or Empty. Loading
        // and error results still reach bindStatus below.
        if (root == null || result == null || result is Resource.Empty) {
            return
        }

        if (result is Resource.Success) {
            // The keyword chooses the layout: if it is present, newspapers go into the grid list
            // view; if it is blank or the filter is null, the recycler gets a new adapter.
            val filter = result.data?.filter?.filterKeyword ?: ""
            if (filter.isNotEmpty()) {
                val issues = result.data?.newspapers ?: listOf()
                listView?.setNewspapers(issues, viewModel.baseUrl, viewModel.searchFilter.mode)
            } else if (null != recyclerView) {
                // Every successful result without a keyword replaces the recycler's adapter.
                setupRecycler(recyclerView!!)
            }
            // Tracked on each successful result; activity!! requires the controller to be
            // attached.
            CatalogNavigator.trackCatalogSearch(
                activity!!, viewModel.searchFilter
            )
        }

        // Runs for every non-empty result, not only on success, so the status view can show
        // loading, errors and the retry button.
        result.bindStatus(
            root.findViewById<LoadingStatusView>(
                R.id.notification_view
            )
        )
    }

    private fun setupRecycler(view: RecyclerView) {
        val activity = activity
        view.layoutManager = LinearLayoutManager(activity)
        view.adapter = IssuesAdapter(viewModel, lifecycleWrapper, this)
    }

    /**
     * Filter data changes only refresh the toolbar; the data passed in is not read.
     */
    private fun onIssuesLoaded(filterData: FilterDataSource.FilterData) {
        updateContent(null)
    }

    /**
     * The result parameter is not read; renderIssues reads viewModel.searchResult.value again.
     */
    private fun onFilterResultChanged(result: Resource<SearchResult>) {
        updateContent(null)
        renderIssues()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?
    ): View {
        PublicationsViewInjector.component.injectHeaderController(this)
        val view = inflater.inflate(R.layout.vc_issues, container, false)
        // The view model must exist before setupViews, which reads isEnabled, and before
        // observeViewModel.
        setupViewModel()
        setupViews(view)
        observeViewModel()
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        listView = null
        recyclerView = null
    }

    override fun updateContent(list: List<BannerItem>?, ignoreLoadingState: Boolean) {
        val result = viewModel.searchResult.value
        if (result != null && result !is Resource.Empty) {
            // `toolbar` here is the inherited property, not the cast local declared below. The
            // publications list is passed only when ignoreLoadingState is true.
            result.data?.let { data ->
                toolbar?.bind(
                    viewModel, data.filter,
                    data.countries, data.categories, data.languages,
                    data.regions, if (ignoreLoadingState) list else null,
                    customCategories = data.customCategories
                )
            }
        } else {
            super.updateContent(list, ignoreLoadingState)
        }

        val toolbar = toolbar as? PublicationsListToolbar

        // Runs after either branch: if there is no result data yet, the filter bar still shows the
        // current search filter, with an empty list.
        if (viewModel.searchResult.value?.data == null) {
            toolbar?.bindFilter(viewModel, viewModel.searchFilter, listOf())
        }
    }

    /**
     * Follows the view model's current search filter, so it changes whenever that filter does.
     */
    override val title: String?
        get() = viewModel.searchFilter.title

    override fun observeViewModel() {
        super.observeViewModel()
        // Renders any result already held before the observers are attached.
        renderIssues()
        viewModel.filterData.observe(lifecycleWrapper) { a2: FilterDataSource.FilterData ->
            onIssuesLoaded(a2)
        }
        viewModel.searchResult.observe(
            lifecycleWrapper
        ) { f: Resource<SearchResult> ->
            onFilterResultChanged(f)
        }
    }

    override fun openCatalog(cid: String, title: String) {
        // Cloning leaves the view model's filter unchanged. The new filter targets a single
        // catalog id, and cidList is cleared so only that cid applies.
        val filter: NewspaperFilter = viewModel.searchFilter.clone()
        filter.title = title
        filter.cidList = listOf<String>()
        filter.cid = cid
        AppContainer.peekInstance().themeHolder.openFilteredWithFlags(
            router,
            filter,
            true,
            false
        )
    }

    override fun getViewModel(): HubSearchViewModel {
        return viewModel
    }

    /**
     * Left empty; reloads go through viewModel.refresh from the retry button.
     */
    override fun reloadPublications() {}
}
