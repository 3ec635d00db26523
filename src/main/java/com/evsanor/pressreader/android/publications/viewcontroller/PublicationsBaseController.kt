package com.evsanor.pressreader.android.publications.viewcontroller

import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.catalog.filter.BookCategoryArgs
import com.evsanor.pressreader.android.catalog.filter.CountryArgs
import com.evsanor.pressreader.android.catalog.filter.FilterArgs
import com.evsanor.pressreader.android.catalog.filter.HubCategoryArgs
import com.evsanor.pressreader.android.catalog.filter.HubCategoryListArgs
import com.evsanor.pressreader.android.catalog.filter.HubUiState
import com.evsanor.pressreader.android.catalog.filter.LanguageArgs
import com.evsanor.pressreader.android.catalog.filter.RegionsArgs
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.createCategoryFilter
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.publications.model.Region
import com.evsanor.pressreader.android.publications.view.PublicationsFilterView
import com.evsanor.pressreader.android.publications.view.PublicationsToolbar
import com.evsanor.pressreader.android.search.viewmodel.FilterDataSource

/**
 * Base of the publications screens (hub, filtered lists, issues): a publications toolbar whose
 * pickers (categories, countries, languages, regions, genres) open in the filter panel, and the
 * navigation to the publications a filter selects.
 */
abstract class PublicationsBaseController(bundle: Bundle?) : BaseController(bundle) {

    var toolbar: PublicationsToolbar? = null
        private set

    private var filterView: PublicationsFilterView? = null

    /**
     * The view model behind the toolbar and its pickers.
     */
    abstract fun getViewModel(): FilterDataSource

    fun setToolbar(toolbar: PublicationsToolbar) {
        this.toolbar = toolbar
        // A typed search (the toolbar's search box or icon) opens the search over the filter.
        toolbar.listener = object : PublicationsToolbar.FilterSelectionListener {
            override fun onFilterSelected(filter: NewspaperFilter) {
                openSearchFilter(filter, null)
            }
        }
    }

    fun setFilterView(filterView: PublicationsFilterView) {
        this.filterView = filterView
        filterView.visibility = View.GONE
        filterView.listener = object : PublicationsFilterView.FilterListener {
            override fun onLanguageSelected(language: LanguageInfo, filter: NewspaperFilter) {
                hideFilterView()
                openFilter(filter.clone().apply {
                    this.language = language
                    title = language.name
                    path = "language." + language.isoCode
                }, null)
            }

            override fun onCountrySelected(country: CountryInfo, filter: NewspaperFilter) {
                hideFilterView()
                openFilter(filter.clone().apply {
                    this.country = country
                    title = country.name
                    path = "country." + country.isoCode
                }, null)
            }

            override fun onCategorySelected(category: Category, filter: NewspaperFilter?) {
                hideFilterView()
                openCategory(category, filter)
            }

            override fun onCloseClick() {
                hideFilterView()
            }

            override fun onGenreClick(category: BookCategory, filter: NewspaperFilter) {
                hideFilterView()
                openFilter(filter.clone().apply {
                    title = category.name ?: title
                    booksFilter = NewspaperFilter.BooksFilter(
                        NewspaperFilter.BooksFilter.BooksFilterType.ALL,
                        categoryId = category.id
                    )
                    path = "books." + booksFilter?.description
                }, null)
            }

            override fun onRegionClick(region: Region) {
                hideFilterView()
                openFilter(region.filter, null)
            }
        }
    }

    /**
     * Subscribes to the pickers the toolbar asks for. Subclasses observe their own results and
     * call this first.
     */
    open fun observeViewModel() {
        getViewModel().navigationHelper.observe(lifecycleWrapper) { state ->
            if (state != null) {
                showPicker(state)
            }
        }
    }

    private fun showPicker(state: HubUiState) {
        val panel = filterView ?: return
        when (state) {
            is CountryArgs -> panel.showCountries(state.countries, state.filter)
            is LanguageArgs -> panel.showLanguages(state.languages, state.filter)
            is HubCategoryArgs -> panel.showCategoriesWithImage(state.categories, state.filter, categoriesImageUrl)
            is HubCategoryListArgs -> panel.showHubCategories(state.categories, state.filter)
            is RegionsArgs -> panel.showRegions(state.regionsInfo)
            is BookCategoryArgs -> panel.showGenres(state.categories, state.filter)
            is FilterArgs -> {
                openFilter(state.filter, null)
                return
            }
            else -> return
        }
        panel.visibility = View.VISIBLE
    }

    private fun hideFilterView() {
        filterView?.visibility = View.GONE
    }

    /**
     * The address of the category images, when the screen has one.
     */
    protected open val categoriesImageUrl: String?
        get() = null

    /**
     * Binds the toolbar with the view model's filter data. The top level filter buttons are shown
     * only when isSomeEnabled.
     */
    open fun bindToolbar(items: List<BannerItem>?, isSomeEnabled: Boolean = false) {
        val data = getViewModel().filterData.value
        toolbar?.bind(
            getViewModel(),
            createAllFilter(),
            data?.countries.orEmpty(),
            data?.categories.orEmpty(),
            data?.languages.orEmpty(),
            data?.regions,
            if (isSomeEnabled) items ?: data?.topLevelFilters else null
        )
    }

    /**
     * Refreshes what the screen shows of its filter; the banners (top level filters) are shown
     * only when ignoreLoadingState.
     */
    open fun updateContent(banners: List<BannerItem>?, ignoreLoadingState: Boolean = false) {
        bindToolbar(banners, ignoreLoadingState)
    }

    /**
     * Drops the focus and text of the toolbar's search.
     */
    open fun clearSearch() {}

    /**
     * Reloads the publications shown.
     */
    open fun reloadPublications() {}

    open fun onViewShown(view: View) {}

    /**
     * The screen became the top one again.
     */
    open fun onActivated() {}

    /**
     * Searching inside the list is offered only for lists that are not a search or a given set of
     * publications already.
     */
    fun isSearchHidden(filter: NewspaperFilter): Boolean =
        !filter.filterKeyword.isNullOrEmpty() || filter.cid != null || filter.cidList.isNotEmpty()

    fun openCategory(category: Category, parentFilter: NewspaperFilter?) {
        val filter = parentFilter?.clone()?.apply {
            this.category = category
            title = category.displayName
            path = "category." + category.slug
        } ?: createCategoryFilter(category, createAllFilter().sort)
        openFilter(filter, null)
    }

    /**
     * Opens the publications the filter selects, through the hosting publications root when there
     * is one.
     */
    fun openFilter(filter: NewspaperFilter, view: View?) {
        val host = parentController as? FilterController.FilterListener
        if (host != null) {
            host.onFilterSelected(filter, view)
        } else {
            val isSearch = filter.cid != null || filter.cidList.isNotEmpty()
            navigationController.openFilteredWithFlags(router, filter, isSearch, !isSearch)
        }
    }

    /**
     * Opens the search over the filter's keyword.
     */
    fun openSearchFilter(filter: NewspaperFilter, view: View?) {
        val host = parentController as? FilterController.FilterListener
        if (host != null) {
            host.onFilterDetails(filter, view)
        } else {
            navigationController.openFilterOrPrompt(router, false, filter, filter.cid == null && filter.cidList.isEmpty())
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        onViewShown(view)
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)
        if (changeType.isEnter) {
            onActivated()
        }
    }

    override fun onDetach(view: View) {
        clearSearch()
        super.onDetach(view)
    }

    override fun handleBack(): Boolean {
        if (filterView?.visibility == View.VISIBLE) {
            hideFilterView()
            return true
        }
        return super.handleBack()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        toolbar = null
        filterView = null
    }
}
