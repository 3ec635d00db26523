/*
 * Shows a catalog search result as a list of publications, driven by a CatalogSearchViewModel
 * built through an injected factory. onCreateView injects dependencies, creates the view model
 * from the "filter", "haveIssues" and "onlyTitles" arguments and starts observing it, and only
 * then wires up the toolbar, filter group, list and loading status view. Each new search result or
 * filter data rebinds the toolbar and reapplies the current display mode, which pushes newspapers
 * into the list and updates the loading status. Toolbar and list callbacks feed back into the view
 * model (filter changes, load more, refresh) or open the filter screen.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.publications.adapter.PublicationAdapter
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.view.PublicationsListToolbar
import com.evsanor.pressreader.android.publications.view.PublicationsListView
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.catalog.navigation.CatalogNavigator
import com.evsanor.pressreader.android.search.viewmodel.CatalogSearchViewModel
import com.evsanor.pressreader.android.search.viewmodel.FilterDataSource
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.NavigationTarget
import com.evsanor.pressreader.android.view.bindStatus
import javax.inject.Inject

class PublicationsListController(arguments: Bundle) : PublicationsBaseController(arguments) {

    override val categoriesImageUrl: String?
        get() = viewModel.categoriesImageUrl

    override fun getViewModel(): FilterDataSource =
        viewModel

    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    private lateinit var viewModel: CatalogSearchViewModel
    /**
     * Remembered so the observers can reapply the last chosen mode after every new result; it
     * starts as Grid.
     */
    private var displayMode = LocalStoreViewMode.Grid

    /**
     * Nullable because the observers can run before setupViews assigns it and after onDestroyView
     * clears it, so every use goes through ?. calls.
     */
    private var listView: PublicationsListView? = null

    /**
     * Stores the mode, then stops early unless the view exists and the search result holds a
     * value; the list itself gets the mode separately through setMode in onViewModeChanged.
     */
    private fun applyDisplayMode(mode: LocalStoreViewMode) {
        displayMode = mode
        val view = view ?: return
        val result = viewModel.searchResult.value ?: return

        if (result !is Resource.Empty) {
            if (result is Resource.Success) {
                // A later page (offset not 0) keeps the items already shown (except type 16) and
                // appends the newly loaded newspapers; a first page or a whole list replaces them
                val publications = (listView?.itemsRecycler?.adapter as? PublicationAdapter)
                    ?.takeIf { result.data?.offset != 0 }
                    ?.currentList
                    ?.filter { (it as HubItemView).type != 16 }
                    ?: emptyList()
                listView?.setNewspapers(publications + result.data?.newspapers.orEmpty(), viewModel.baseUrl,
                    viewModel.filter.mode
                )
                // activity!! throws if the controller is not attached to an activity when a
                // Success result arrives.
                CatalogNavigator.trackCatalogSearch(activity!!, viewModel.filter)
            }
            val searchResult = result.data
            // Only a first-page result (offset 0) is bound to the status view, so a result with
            // offset 20 leaves the status view unchanged.
            if (searchResult != null && searchResult.offset == 0) {
                result.bindStatus(view.findViewById<LoadingStatusView>(R.id.loading_status_view))
            }
        }
    }

    private fun initViewModel() {
        // The controller's own viewModelStore is used, so repeated lookups for this class in the
        // same store return the same view model.
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider)
            .get(CatalogSearchViewModel::class.java)
        // The "filter" argument is required; getParcelable returning null makes !! throw here.
        viewModel.initialize(
            args.getParcelable("filter")!!,
            args.getBoolean("haveIssues"),
            args.getBoolean("onlyTitles")
        )
        // Observers are registered before setupViews runs, so the first applyDisplayMode call
        // finds listView still null and changes no list.
        observeViewModel()
    }

    private fun setupViews(view: View) {
        val pubsToolbar = view.findViewById<PublicationsListToolbar>(R.id.publications_toolbar).also {
            setToolbar(it)
        }
        setFilterView(view.findViewById(R.id.filter_group))
        listView = view.findViewById<PublicationsListView>(R.id.publications_view)?.also {
            // hasCategoryFilter!! throws if the view model has not set it.
            it.haveIssues = viewModel.hasCategoryFilter!!
        }
        listView?.listener = (object : PublicationsListView.LoadMoreListener {
            override fun onLoadMore(view: PublicationsListView) {
                viewModel.loadMore()
            }
        })
        // The search icon shows only when catalog search is enabled and the device is a tablet or
        // the filter does not hide search.
        pubsToolbar.setSearchIconVisible(
            (view.resources.getBoolean(R.bool.is_tablet) || !isSearchHidden(viewModel.filter))
                    && view.resources.getBoolean(R.bool.enable_catalog_search)
        )

        // The top offset is applied only after the toolbar has been laid out.
        pubsToolbar.doOnLaidOut {
            val topOffset = it.resources.getDimensionPixelOffset(R.dimen.catalog_recycler_top_offset)
            listView?.setTopOffset(topOffset)
        }
        pubsToolbar.setOnBackClickListener { router.handleBack() }
        view.findViewById<LoadingStatusView>(R.id.loading_status_view)
            ?.button?.setOnClickListener { viewModel.refresh() }
        // The existing listener is captured before detailsListener is replaced, so filter
        // selection can still be forwarded to it when a target controller exists.
        val toolbarListener = pubsToolbar.listener
        pubsToolbar.detailsListener = (object : PublicationsListToolbar.Listener {
            override fun onFilterChanged(filter: NewspaperFilter) {
                // Book searches ignore both filter changes and view mode changes.
                if (!viewModel.isBookSearch()) {
                    viewModel.setFilter(filter)
                }
            }

            override fun onViewModeChanged(mode: LocalStoreViewMode) {
                if (!viewModel.isBookSearch()) {
                    applyDisplayMode(mode)
                    listView?.setMode(mode)
                }
            }

            override fun onFilterSelected(filter: NewspaperFilter) {
                if (targetController != null) {
                    toolbarListener?.onFilterSelected(filter)
                } else {
                    // A filter with cid null and an empty cidList counts as "all"; any cid, or any
                    // entry in cidList, makes isAll false.
                    val isAll = filter.cid == null && filter.cidList.isEmpty()
                    navigationController.openFilterOrPrompt(this@PublicationsListController, false, filter, isAll)
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        PublicationsViewInjector.component.injectSectionController(this)
        val view = inflater.inflate(R.layout.controller_pubs_list, container, false)
        initViewModel()
        setupViews(view)
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        listView = null
    }

    /**
     * With no result yet or an Empty result the base class handles the content; a result whose
     * data is null leaves the toolbar unbound.
     */
    override fun updateContent(banners: List<BannerItem>?, ignoreLoadingState: Boolean) {
        val result = viewModel.searchResult.value
        if (result == null || result is Resource.Empty) {
            return super.updateContent(banners, ignoreLoadingState)
        }
        val data = result.data ?: return
        // Banners reach the toolbar only when ignoreLoadingState is true, and the navigation
        // target is HOME only if the target controller's arguments contain "IS_HOME".
        toolbar?.bind(
            viewModel, data.filter, data.countries,
            data.categories, data.languages, data.regions,
            if (ignoreLoadingState) banners else null,
            if (targetController?.args?.containsKey("IS_HOME") == true)
                NavigationTarget.HOME else NavigationTarget.EXPLORE,
            data.customCategories, data.bookCategories ?: emptyList()
        )
    }

    override fun observeViewModel() {
        super.observeViewModel()
        applyDisplayMode(displayMode)
        // Filter data and search results both trigger updateContent(null); a new search result
        // also reapplies the stored display mode.
        viewModel.filterData.observe(lifecycleWrapper) {
            updateContent(null)
        }
        viewModel.searchResult.observe(lifecycleWrapper) {
            updateContent(null)
            applyDisplayMode(displayMode)
        }
    }

    override fun onViewShown(view: View) {
        super.onViewShown(view)
        // Content is refreshed on every show only when the catalog setting enables it.
        if (AppContainer.peekInstance().coreServices.catalogSettings.isRefreshOnShowEnabled)
            updateContent(null)
    }

    /**
     * Activation deliberately triggers nothing in this controller.
     */
    override fun onActivated() {}

    companion object
}
