/*
 * Builds a collapsing app bar for publication lists: it inflates its layout, finds the filter
 * buttons, title, search view and banner, and moves the title as the bar scrolls. Construction
 * reads resource flags and sizes, inflates the layout, applies compact-header changes and then
 * calls the onViewInflated hook. bind() is called with the model and the catalog lists. It chooses
 * which filter controls are visible and makes each click put navigation args into
 * model.navigationHelper and then null. The offset listener and showFixedTitle both read
 * hasVisibleFilters, so the visibility that bind sets shapes the title layout. Search text goes
 * through SearchQueryListener, which clones the filter with the keyword, notifies listener and
 * clears the box.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.hub.R
import com.evsanor.pressreader.android.catalog.filter.BookCategoryArgs
import com.evsanor.pressreader.android.catalog.filter.HubCategoryArgs
import com.evsanor.pressreader.android.catalog.filter.CountryArgs
import com.evsanor.pressreader.android.catalog.filter.HubCategoryListArgs
import com.evsanor.pressreader.android.catalog.filter.FilterArgs
import com.evsanor.pressreader.android.catalog.filter.LanguageArgs
import com.evsanor.pressreader.android.catalog.filter.RegionsArgs
import com.evsanor.pressreader.android.search.viewmodel.PublicationsModel
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.RegionsInfo
import com.evsanor.pressreader.android.view.NavigationTarget
import com.evsanor.pressreader.android.view.SearchView
import com.evsanor.pressreader.android.view.WebViewerLayout

/**
 * Subclasses can override shouldHideNavigationIcon, isSearchEnabled, isFixedTitleEnabled, bind and
 * onViewInflated. shouldHideNavigationIcon and onViewInflated are called from this class's init
 * block, so an override runs before the subclass's own property initializers.
 */
open class PublicationsToolbar(context: Context, attrs: AttributeSet?) : AppBarLayout(context, attrs) {

    /**
     * When bind receives a non-empty top-level list, this row is shown in place of the separate
     * filter buttons.
     */
    protected lateinit var topLevelFilters: FilterButtonsView
    /**
     * This is the inverse of the search_icon_only resource. When true, setSearchIconVisible
     * toggles the full search container instead of the icon.
     */
    private val searchEnabled: Boolean
    private val fixedTitleEnabled: Boolean

    protected lateinit var categoriesButton: View
    protected lateinit var countriesButton: View
    protected lateinit var regionsButton: View
    protected lateinit var regionsButtonText: TextView
    protected lateinit var languagesButton: View
    protected lateinit var bookCategoriesButton: View
    protected lateinit var customCategoriesButton: View
    protected lateinit var collapsingToolbar: CollapsingToolbarLayout

    /**
     * Public title that the offset listener animates. It is hidden when the fixed title or the
     * search container is shown.
     */
    lateinit var toolbarTitle: TextView

    protected lateinit var toolbarTools: Toolbar
    private val hideNavigationIcon = true

    protected lateinit var expandedToolbar: View
    lateinit var webViewBanner: WebViewerLayout

    /**
     * Its height is 16dp or 0 from showFixedTitle and 16dp from setSearchIconVisible. It is hidden
     * in compact-header mode.
     */
    protected lateinit var publicationFiltersPaddingView: View
    protected lateinit var viewBackgroundToHideFilters: View

    /**
     * Receives search-icon clicks with the bound filter unchanged, and keyword searches with a
     * cloned filter.
     */
    var listener: FilterSelectionListener? = null

    /**
     * Horizontal shift of the title at full collapse, scaled by the collapse fraction. It stays 0
     * unless a subclass sets it.
     */
    protected var titleOffsetX = 0F
    /**
     * Vertical lift applied to the expanded title when filters are visible. The value comes from a
     * dimension resource in init.
     */
    protected var titleOffsetY = 0F
    protected var titleSmallFontSize = 12F
    protected var titleLargeFontSize = 20F
    protected var titlePadding = 0F

    /**
     * Acts only in fixed-title mode. bind calls this before it sets button visibility, so
     * hasVisibleFilters sees the state left by inflation or by the previous bind.
     */
    fun updateTitleLayout() {
        if (isFixedTitleEnabled) {
            showFixedTitle()
        }
    }

    protected open fun shouldHideNavigationIcon(): Boolean {
        return hideNavigationIcon
    }

    open fun isSearchEnabled(): Boolean {
        return searchEnabled
    }

    /**
     * Uses 16dp of filter padding when any filter control is visible and 0 otherwise. It then
     * swaps the animated title for the fixed title view.
     */
    protected fun showFixedTitle() {
        val size = if (hasVisibleFilters()) 16 else 0
        publicationFiltersPaddingView.layoutParams.height = DisplayUtils.dpToPx(size)

        val fixedTitle = findViewById<View>(R.id.publication_toolbar_fixed_title)
        fixedTitle.visibility = View.VISIBLE
        toolbarTitle.visibility = View.GONE
    }

    // Moves and scales the title while the app bar collapses
    private val offsetChangedListener: AppBarLayout.OnOffsetChangedListener =
        AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (isFixedTitleEnabled) {
                // In fixed-title mode the animated title is hidden, so its transforms are left
                // untouched.
                return@OnOffsetChangedListener
            }
            // Collapse fraction from 0 (expanded) to 1 (collapsed). For example, verticalOffset
            // -150 with totalScrollRange 300 gives 0.5. A zero scroll range is mapped to 0 so the
            // division never runs.
            val offset = if (appBarLayout.totalScrollRange != 0)
                Math.abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
            else 0F
            toolbarTitle.translationX = titleOffsetX * offset
            // With filters visible, the title starts at -titleOffsetY when expanded and reaches 0
            // when collapsed. Without filters it stays at 0.
            toolbarTitle.translationY = if (hasVisibleFilters()) (-1 + offset) * titleOffsetY else 0F
            // The pivot is the left edge at mid-height, so shrinking keeps the title's left side
            // in place.
            toolbarTitle.pivotX = 0F
            toolbarTitle.pivotY = (toolbarTitle.height / 2).toFloat()
            // Scale runs from 1.0 expanded to 0.6 collapsed. At offset 0.5 it is 0.4 * 0.5 + 0.6 =
            // 0.8.
            toolbarTitle.scaleX = 0.4f * (1 - offset) + 0.6f
            toolbarTitle.scaleY = 0.4f * (1 - offset) + 0.6f

            // Compact header keeps the title small and pinned
            if (AppContainer.peekInstance().coreServices.catalogSettings.isCompactHeader) {
                toolbarTitle.translationX = titleOffsetX
                // This overrides the values set above. totalScrollRange here is this toolbar's
                // own, which is the same view the listener is registered on. With range 300 and
                // verticalOffset -100 the result is -(−100 + 300) = -200.
                toolbarTitle.translationY = -(verticalOffset + totalScrollRange).toFloat()
                toolbarTitle.pivotX = 0F
                toolbarTitle.pivotY = (toolbarTitle.height / 2).toFloat()
                toolbarTitle.scaleX = 0.6f
                toolbarTitle.scaleY = 0.6f
            }
        }

    /**
     * Subclasses may override this to force or disable the fixed title whatever the resource says.
     */
    open val isFixedTitleEnabled: Boolean
        get() = fixedTitleEnabled

    /**
     * Property initializers run before this block in declaration order, so offsetChangedListener
     * is already set when it is registered below.
     */
    init {
        searchEnabled = !context.resources.getBoolean(R.bool.search_icon_only)
        fixedTitleEnabled = context.resources.getBoolean(R.bool.publications_fixed_title)

        titleOffsetY = context.resources.getDimension(R.dimen.publications_title_offset_y)
        titleSmallFontSize = context.resources.getDimension(R.dimen.publications_title_small_font_size)
        titleLargeFontSize = context.resources.getDimension(R.dimen.publications_title_large_font_size)
        titlePadding = context.resources.getDimension(R.dimen.publications_title_padding)

        // Inflating with this view as the root attaches the layout to it and returns it. As a
        // result, v and the apply receiver are the toolbar itself.
        val v = LayoutInflater.from(context).inflate(R.layout.publications_toolbar, this)
        v?.apply {
            addOnOffsetChangedListener(offsetChangedListener)

            topLevelFilters = v.findViewById(R.id.top_level_filters)
            categoriesButton = v.findViewById(R.id.categories)
            countriesButton = v.findViewById(R.id.countries)
            regionsButton = v.findViewById(R.id.regions)
            // The label inside the regions button. bind sets it to the regions title.
            regionsButtonText = v.findViewById<View>(R.id.regions).findViewById(R.id.title)
            languagesButton = v.findViewById(R.id.languages)
            bookCategoriesButton = v.findViewById(R.id.genres)
            customCategoriesButton = v.findViewById(R.id.custom_categories)
            collapsingToolbar = v.findViewById(R.id.publications_collapsing_toolbar_layout)
            toolbarTitle = v.findViewById(R.id.publication_toolbar_title)
            toolbarTools = v.findViewById(R.id.tools)
            webViewBanner = v.findViewById(R.id.webview)
            expandedToolbar = v.findViewById(R.id.expanded_toolbar)
            publicationFiltersPaddingView = v.findViewById(R.id.publication_filters_padding)
            viewBackgroundToHideFilters = v.findViewById(R.id.toolbar_background_to_hide_filters_below)

            // Calls an overridable method during construction.
            if (shouldHideNavigationIcon()) {
                toolbarTools.navigationIcon = null
            }

            // The filters row starts from a resource flag. bind may later force it visible in
            // compact-header mode.
            v.findViewById<FrameLayout>(R.id.filters_container)?.visibility =
                if (resources.getBoolean(R.bool.show_publications_filters)) View.VISIBLE else View.GONE

            val fixedTitle = v.findViewById<View>(R.id.web_view_container)
            fixedTitle.visibility =
                if (AppContainer.peekInstance().coreServices.catalogSettings.isCompactHeader) View.GONE else View.VISIBLE

            if (AppContainer.peekInstance().coreServices.catalogSettings.isCompactHeader) {
                // Extend the background up under the status bar
                val params = viewBackgroundToHideFilters.layoutParams as CollapsingToolbarLayout.LayoutParams
                // For a 24px status bar, the background gets topMargin -24 and grows 24px taller,
                // covering the area behind the status bar.
                val offset = DisplayUtils.getStatusBarHeight(context)
                params.topMargin = -offset
                params.height += offset
                publicationFiltersPaddingView.visibility = View.GONE
            }

            // Runs after every child reference above is assigned, so overrides can use them.
            onViewInflated()
        }
        setBackgroundColor(context.resources.getColor(R.color.publications_toolbar_background))
    }

    /**
     * Call after construction whenever the filter or catalog lists change. It resets button
     * visibility, click handlers, search listeners and possibly the scrim color. Each click
     * handler captures the arguments passed here.
     */
    open fun bind(
        model: PublicationsModel,
        filter: NewspaperFilter,
        countries: List<CountryInfo>,
        categories: List<Category>,
        languages: List<LanguageInfo>,
        regions: RegionsInfo? = null,
        topLevelFiltersList: List<BannerItem>?,
        webContentType: NavigationTarget? = null,
        customCategories: List<Category>? = null,
        bookCategories: List<BookCategory> = emptyList()
    ) {
        updateTitleLayout()

        // In compact-header mode, non-group data shows the filters row even if the resource flag
        // hid it.
        if (AppContainer.peekInstance().coreServices.catalogSettings.isCompactHeader && !filter.isGroupData) {
            findViewById<View>(R.id.filters_container)?.visibility = View.VISIBLE
        }

        // When the panel is not allowed, the else branch hides all six buttons. topLevelFilters
        // keeps whatever visibility it had.
        if (filter.allowDisplayFilterPanel) {
            // True for a non-empty top-level list. The top-level row is then shown, every separate
            // button is hidden and the scroll start padding is 0.
            val hideFilters =
                topLevelFiltersList != null && topLevelFiltersList.isNotEmpty()
            val scrollPadding: Int

            if (hideFilters) {
                topLevelFilters.visibility = View.VISIBLE
                // The non-null check above guarantees the !! holds. Country and language entries
                // are added before the given items.
                topLevelFilters.setFilters(buildFilterItems(countries, languages, topLevelFiltersList!!).map { HubItem.Filter(it) })
                topLevelFilters.listener = TopLevelFilterListener(
                    model,
                    filter,
                    countries,
                    languages
                )
                scrollPadding = 0
            } else {
                // Without the top-level row, the scrolling buttons get a start inset from
                // resources.
                scrollPadding = resources.getDimensionPixelOffset(R.dimen.publications_filters_padding_start)
                topLevelFilters.visibility = View.GONE
            }

            findViewById<View>(R.id.filters_scroll).setPadding(scrollPadding, 0, 0, 0)

            // A button appears only when there are at least two choices. For example, a single
            // country hides the countries button.
            categoriesButton.visibility =
                if (!hideFilters && categories.size >= 2) View.VISIBLE else View.GONE
            countriesButton.visibility =
                if (!hideFilters && countries.size >= 2) View.VISIBLE else View.GONE
            languagesButton.visibility =
                if (!hideFilters && languages.size >= 2) View.VISIBLE else View.GONE
            // Regions act as a substitute when fewer than two countries exist and the regions list
            // is non-empty.
            regionsButton.visibility =
                if (!hideFilters && countries.size < 2 && regions?.regions?.isNotEmpty() == true) View.VISIBLE else View.GONE
            bookCategoriesButton.visibility =
                if (!hideFilters && bookCategories.size >= 2) View.VISIBLE else View.GONE
            // In effect this needs at least two custom categories.
            customCategoriesButton.visibility = if (!hideFilters &&
                customCategories != null &&
                customCategories.isNotEmpty() &&
                customCategories.size >= 2
            ) View.VISIBLE else View.GONE

            // A null regions argument sets a null label.
            regionsButtonText.text = regions?.title

            // Each click puts its args into navigationHelper and then resets it to null, so the
            // helper does not keep the args.
            categoriesButton.setOnClickListener {
                model.navigationHelper.setValue(
                    HubCategoryArgs(
                        filter,
                        categories.map { HubItem.Category(it) }, it
                    )
                )
                model.navigationHelper.setValue(null)
            }

            countriesButton.setOnClickListener {
                model.navigationHelper.setValue(CountryArgs(filter, countries, it))
                model.navigationHelper.setValue(null)
            }

            languagesButton.setOnClickListener {
                model.navigationHelper.setValue(LanguageArgs(filter, languages, it))
                model.navigationHelper.setValue(null)
            }

            regionsButton.setOnClickListener {
                // The click does nothing when bind received no regions.
                if (regions != null) {
                    model.navigationHelper.setValue(RegionsArgs(filter, regions, it))
                    model.navigationHelper.setValue(null)
                }
            }

            customCategoriesButton.setOnClickListener {
                if (customCategories != null) {
                    model.navigationHelper.setValue(
                        HubCategoryListArgs(
                            filter,
                            customCategories.map { HubItem.Category(it) },
                            it
                        )
                    )
                    model.navigationHelper.setValue(null)
                }
            }

            bookCategoriesButton.setOnClickListener {
                model.navigationHelper.setValue(BookCategoryArgs(filter, bookCategories, it))
                model.navigationHelper.setValue(null)
            }
        } else {
            categoriesButton.visibility = View.GONE
            countriesButton.visibility = View.GONE
            languagesButton.visibility = View.GONE
            regionsButton.visibility = View.GONE
            bookCategoriesButton.visibility = View.GONE
            customCategoriesButton.visibility = View.GONE
        }

        // Runs whether or not the filter panel is allowed, so search wiring always matches the
        // latest filter.
        bindListeners(filter)

        // The scrim color is set only when no filter control is visible. Otherwise the existing
        // scrim is left as it is.
        if (!hasVisibleFilters()) {
            collapsingToolbar.setContentScrimColor(
                ContextCompat.getColor(
                    context,
                    R.color.publications_toolbar_scrim
                )
            )
        }
    }

    /**
     * Replaces the search view's listener on every call. The icon click passes the filter as
     * bound, with no keyword.
     */
    fun bindListeners(filter: NewspaperFilter) {
        findViewById<View>(R.id.icon_search).setOnClickListener { listener?.onFilterSelected(filter) }

        val search = findViewById<SearchView>(R.id.search_view)
        search.listener = SearchQueryListener(filter, this)
    }

    /**
     * The listener is detached while the text is cleared and restored afterward, so resetting the
     * text cannot reach SearchQueryListener and start another search.
     */
    private fun clearSearch() {
        val search = findViewById<SearchView>(R.id.search_view)
        val searchListener = search.listener
        search.listener = null
        search.setText("")
        search.clearSearchFocus(false)
        val searchClear = search.findViewById<View>(R.id.searchClose)
        searchClear.visibility = View.GONE
        search.listener = searchListener
    }

    /**
     * Needs the filters row to be visible and at least one button or the top-level row not GONE.
     * INVISIBLE counts as visible here.
     */
    private fun hasVisibleFilters(): Boolean {
        val collapsingToolbar = findViewById<View>(R.id.filters_container)
        return collapsingToolbar.visibility == View.VISIBLE &&
                (categoriesButton.visibility != View.GONE || countriesButton.visibility != View.GONE ||
                        languagesButton.visibility != View.GONE || regionsButton.visibility != View.GONE ||
                        bookCategoriesButton.visibility != View.GONE || customCategoriesButton.visibility != View.GONE ||
                        topLevelFilters.visibility != View.GONE)
    }

    // Prepends country and language pickers to the top level filters
    private fun buildFilterItems(
        countries: List<CountryInfo>, languages: List<LanguageInfo>,
        topLevelFiltersList: List<BannerItem>
    ): List<BannerItem> {
        // For 3 countries, 1 language and items [A, B], the result is [countries (type 6), A, B].
        // TopLevelFilterListener matches types 6 and 7.
        val items = mutableListOf<BannerItem>()
        if (countries.size >= 2) {
            items.add(BannerItem(6, resources.getString(R.string.countries)))
        }
        if (languages.size >= 2) {
            items.add(BannerItem(7, resources.getString(R.string.languages)))
        }
        items.addAll(topLevelFiltersList)
        return items
    }

    /**
     * With search enabled, value toggles the search container, while the icon and title are always
     * hidden and the padding becomes 16dp. Otherwise only the icon is toggled.
     */
    fun setSearchIconVisible(value: Boolean) {
        if (isSearchEnabled()) {
            findViewById<View>(R.id.search_container).visibility =
                if (value) View.VISIBLE else View.GONE
            findViewById<View>(R.id.icon_search).visibility = View.GONE
            toolbarTitle.visibility = View.GONE

            publicationFiltersPaddingView.layoutParams.height = DisplayUtils.dpToPx(8 + 8)

        } else {
            findViewById<View>(R.id.icon_search).visibility =
                if (value) View.VISIBLE else View.GONE
        }
    }

    /**
     * Hook called from init after the child views are found and the compact-header changes are
     * made, but before the background color is set.
     */
    open fun onViewInflated() {}

    interface FilterSelectionListener {
        fun onFilterSelected(filter: NewspaperFilter)
    }

    /**
     * Type 6 opens the country picker and type 7 the language picker, both with the bound filter.
     * Any other type navigates with the item's own filter, not the bound one.
     */
    class TopLevelFilterListener(
        private val model: PublicationsModel,
        private val filter: NewspaperFilter,
        private val countries: List<CountryInfo>,
        private val languages: List<LanguageInfo>
    ) : FilterButtonsView.FilterClickListener {

        override fun onFilterClick(bannerItem: BannerItem, itemView: View) {
            when (bannerItem.type) {
                6 -> model.navigationHelper.setValue(
                    CountryArgs(
                        filter,
                        countries,
                        itemView
                    )
                )
                7 -> model.navigationHelper.setValue(
                    LanguageArgs(
                        filter,
                        languages,
                        itemView
                    )
                )
                else -> model.navigationHelper.setValue(
                    FilterArgs(
                        bannerItem.filter,
                        itemView
                    )
                )
            }
            // Cleared after every branch, like the toolbar's own buttons.
            model.navigationHelper.setValue(null)
        }
    }

    class SearchQueryListener(
        private val filter: NewspaperFilter,
        private val toolbar: PublicationsToolbar
    ) : SearchView.SearchViewListener {
        override fun onQueryChanged(text: String) {
            // Empty text searches only when empty queries are not ignored. Cloning leaves the
            // bound filter unchanged for later queries.
            if (text.isNotEmpty() || !AppContainer.peekInstance().coreServices.catalogSettings.isEmptyQueryIgnored) {
                val f = filter.clone()
                f.filterKeyword = text
                toolbar.listener?.onFilterSelected(f)
                toolbar.clearSearch()
            }
        }

        /**
         * Submit, focus loss and clear do nothing; only text changes start a search.
         */
        override fun onSearchSubmitted() {
        }

        override fun onFocusLost() {

        }

        override fun onClearClicked() {

        }
    }
}
