/*
 * Shows a full-screen overlay with one titled list, filled on request with book genres,
 * categories, countries, languages or regions. Each show method sets the title through
 * updateHeader, adds a divider decoration or none, and puts in a new adapter whose click callback
 * is passed on to the single FilterListener. The close button and the background both report
 * onCloseClick, so closing the overlay is left to the listener. All forwarding is null-safe, so
 * taps made before a listener is set are dropped without effect.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.publications.adapter.BookCategoryAdapter
import com.evsanor.pressreader.android.publications.adapter.CategoriesAdapter
import com.evsanor.pressreader.android.publications.adapter.CustomCategoriesAdapter
import com.evsanor.pressreader.android.publications.adapter.LanguagesAdapter
import com.evsanor.pressreader.android.publications.adapter.LocalStoreCountriesAdapter
import com.evsanor.pressreader.android.publications.adapter.RegionsAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.Region
import com.evsanor.pressreader.android.publications.model.RegionsInfo
import com.evsanor.pressreader.android.publications.view.r0.DividerDecoration

class PublicationsFilterView : FrameLayout {

    companion object {
        /**
         * Both sizes are in dp; showCategoriesWithImage converts them to pixels with
         * DisplayUtils.dpToPx before passing them to CategoriesAdapter.
         */
        private const val WIDTH_SMALL = 120
        private const val HORIZONTAL_MARGIN_SMALL = 8
    }

    var listener: FilterListener? = null

    /**
     * Looked up once in the constructor and read by isWrapContent; it stays null if the inflated
     * layout has no filter_container.
     */
    var container: ViewGroup? = null
    var backgroundView: View? = null

    interface FilterListener {
        fun onLanguageSelected(language: LanguageInfo, filter: NewspaperFilter)
        fun onCountrySelected(country: CountryInfo, filter: NewspaperFilter)
        fun onCategorySelected(category: Category, filter: NewspaperFilter?)
        fun onCloseClick()
        fun onGenreClick(category: BookCategory, filter: NewspaperFilter)
        fun onRegionClick(region: Region)
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflating with this view as root attaches the layout to it and returns this view itself,
        // so the block below sets the FrameLayout's own layout params to match its parent.
        val view = LayoutInflater.from(context).inflate(R.layout.publications_filter_view, this)
        view?.let {
            container = view.findViewById(R.id.filter_container)
            backgroundView = view.findViewById(R.id.filter_background)
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

            view.findViewById<View>(R.id.close_button).setOnClickListener(this::onFilterButtonClick)
            backgroundView?.setOnClickListener(this::onBackgroundClick)
            // The layout manager is set only here; every show method replaces just the adapter and
            // keeps this manager.
            view.findViewById<RecyclerView>(R.id.filter_list).layoutManager = LinearLayoutManager(context)
        }
    }

    /**
     * Any decoration passed in is added only on phones, so on tablets the list never shows
     * dividers.
     */
    private fun updateHeader(filterTitle: String?, decoration: RecyclerView.ItemDecoration?) {
        findViewById<TextView>(R.id.filter_title).text = filterTitle

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        // Removing index 0 drops the previous call's divider, so dividers don't pile up when show
        // methods run again. This works because only this method adds decorations, at most one per
        // call.
        if (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }

        decoration?.let {
            if (!DisplayUtils.isTablet()) {
                recyclerView.addItemDecoration(it)
            }
        }
    }

    private fun onFilterButtonClick(view: View) {
        listener?.onCloseClick()
    }

    private fun onBackgroundClick(view: View) {
        listener?.onCloseClick()
    }

    fun showGenres(categories: List<BookCategory>, filter: NewspaperFilter) {
        val filterTitle = resources.getString(R.string.genres)

        // The divider colour comes from the filter_divider resource; the same decoration setup
        // repeats in showCountries, showLanguages and showRegions.
        updateHeader(filterTitle, DividerDecoration(context, resources.getColor(R.color.filter_divider), 1f))

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        val adapter = BookCategoryAdapter(categories, filter)
        adapter.listener = (object : BookCategoryAdapter.OnCategoryClickListener {
            override fun onCategorySelected(category: BookCategory, filter: NewspaperFilter) {
                listener?.onGenreClick(category, filter)
            }
        })
        recyclerView.adapter = adapter
    }

    fun showCategoriesWithImage(categories: List<HubItem.Category>, filter: NewspaperFilter, imageUrl: String?) {
        val filterTitle = resources.getString(R.string.categories)
        updateHeader(filterTitle, null)

        // The adapter gets a copy of the caller's list, so later changes to that list don't reach
        // the displayed rows.
        val adapter = CategoriesAdapter(
            categories.toList(),
            imageUrl,
            filter,
            -1,
            DisplayUtils.dpToPx(WIDTH_SMALL),
            DisplayUtils.dpToPx(HORIZONTAL_MARGIN_SMALL)
        )
        adapter.listener = (object : CategoriesAdapter.CategoryListener {
            override fun onCategorySelected(category: Category, filter: NewspaperFilter?) {
                listener?.onCategorySelected(category, filter)
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        recyclerView.adapter = adapter
    }

    fun showCountries(countries: List<CountryInfo>, filter: NewspaperFilter) {
        val filterTitle = resources.getString(R.string.countries)
        updateHeader(filterTitle, DividerDecoration(context, resources.getColor(R.color.filter_divider), 1f))

        val adapter = LocalStoreCountriesAdapter(countries.toList(), filter)
        adapter.listener = (object : LocalStoreCountriesAdapter.CountryListener {
            override fun onCountrySelected(country: CountryInfo, filter: NewspaperFilter) {
                listener?.onCountrySelected(country, filter)
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        recyclerView.adapter = adapter
    }

    fun showHubCategories(categories: List<HubItem.Category>, filter: NewspaperFilter) {
        val filterTitle = resources.getString(R.string.categories)
        updateHeader(filterTitle, null)

        val adapter = CustomCategoriesAdapter(
            categories.toList(),
            filter
        )
        adapter.listener = (object : CustomCategoriesAdapter.CustomCategoryListener {
            override fun onCategorySelected(category: Category, filter: NewspaperFilter) {
                // The forwarded filter is a new copy of the one the adapter reported, with the
                // same category value.
                val categoryFilter = filter.copy(category = filter.category)
                listener?.onCategorySelected(category, categoryFilter)
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        recyclerView.adapter = adapter
    }

    fun showLanguages(languages: List<LanguageInfo>, filter: NewspaperFilter) {
        val filterTitle = resources.getString(R.string.languages)
        updateHeader(filterTitle, DividerDecoration(context, resources.getColor(R.color.filter_divider), 1f))

        val adapter = LanguagesAdapter(languages.toList(), filter)
        adapter.listener = (object : LanguagesAdapter.LanguageListener {
            override fun onLanguageSelected(language: LanguageInfo, filter: NewspaperFilter) {
                listener?.onLanguageSelected(language, filter)
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        recyclerView.adapter = adapter
    }

    /**
     * Unlike the other show methods, the title comes from regionsInfo instead of a string
     * resource, and a region click passes on no filter.
     */
    fun showRegions(regionsInfo: RegionsInfo) {
        updateHeader(regionsInfo.title, DividerDecoration(context, resources.getColor(R.color.filter_divider), 1f))

        val adapter = RegionsAdapter(regionsInfo.regions.toList())
        adapter.listener = (object : RegionsAdapter.OnRegionClickListener {
            override fun onRegionClick(region: Region) {
                listener?.onRegionClick(region)
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.filter_list)
        recyclerView.adapter = adapter
    }

    // True when the container fills its parent in neither direction
    fun isWrapContent(): Boolean {
        // If container or its layout params are null, both sides compare null with MATCH_PARENT
        // and the result is true.
        return container?.layoutParams?.width != LayoutParams.MATCH_PARENT &&
                container?.layoutParams?.height != LayoutParams.MATCH_PARENT
    }
}
