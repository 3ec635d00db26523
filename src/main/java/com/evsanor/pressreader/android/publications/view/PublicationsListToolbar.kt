/*
 * Builds the overflow popup of a publications list toolbar from a NewspaperFilter and reports the
 * user's choices to a Listener. bind passes everything to the base toolbar, then calls bindFilter.
 * bindFilter sets the titles and rebuilds the popup items, and when book categories are given it
 * swaps the other filter buttons for a book-categories button. menuItems is shared state:
 * rebuildMenu clears and refills it, and each click on the tools icon hands that same list to a
 * new popup. Every popup item dismisses the open popup, changes the filter or viewMode, rebuilds
 * the menu so the checked entry moves, then notifies the listener.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.publications.model.RegionsInfo
import com.evsanor.pressreader.android.catalog.filter.BookCategoryArgs
import com.evsanor.pressreader.android.search.viewmodel.PublicationsModel
import com.evsanor.pressreader.android.view.FixedWidthPopup
import com.evsanor.pressreader.android.view.NavigationTarget
import com.evsanor.pressreader.android.view.popup.CheckedPopupAdapter
import com.evsanor.pressreader.android.view.popup.PopupItem

class PublicationsListToolbar : PublicationsToolbar {

	/**
	 * Rows shown by the popup, rebuilt in place by rebuildMenu and passed to the adapter each time
	 * the popup opens.
	 */
	private var menuItems = ArrayList<PopupItem>()

	/**
	 * Changed only by the view-mode items; it starts as Grid and decides which view-mode item is
	 * checked.
	 */
	private var viewMode: LocalStoreViewMode = LocalStoreViewMode.Grid
	private var onBackClickListener: (() -> Unit)? = null
	private var filterEnabled = false
	private var showIconTools = true

	/**
	 * Holds the most recently opened popup so that any item click can dismiss it; it is replaced
	 * on each click of the tools icon.
	 */
	private var popupMenu: FixedWidthPopup? = null

	private var searchViewVisible = false

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	interface Listener : PublicationsToolbar.FilterSelectionListener {
		fun onFilterChanged(filter: NewspaperFilter)
		fun onViewModeChanged(mode: LocalStoreViewMode)
	}

	/**
	 * Backed by the base toolbar's listener field and cast to this Listener on both read and
	 * write.
	 */
	var detailsListener: Listener?
		get() = listener as Listener
		set(value) {
			listener = value as Listener
		}

	/**
	 * Adds a section header, then one item per sort order, checking the one equal to filter.sort.
	 * A click writes the new order into the same filter object the caller passed, so the caller's
	 * filter changes before onFilterChanged is called.
	 */
	private fun addSortItems(filter: NewspaperFilter) {
		// Section header
		menuItems.add(PopupItem(1, 0, context.getString(R.string.sort_by), null, null))
		menuItems.add(PopupItem(0, R.drawable.ic_sort_title, context.getString(R.string.sort_by_title), null,
				filter.sort == NewspaperFilter.SortOrder.Title) { _, _, _ ->
			popupMenu?.dismiss()
			filter.sort = NewspaperFilter.SortOrder.Title
			// Rebuilding before notifying means the check mark already follows the new sort the
			// next time the popup opens.
			rebuildMenu(filter)
			detailsListener?.onFilterChanged(filter)
		})
		menuItems.add(PopupItem(0, R.drawable.ic_sort_rate, context.getString(R.string.sort_by_rate), null,
				filter.sort == NewspaperFilter.SortOrder.Rate) { _, _, _ ->
			popupMenu?.dismiss()
			filter.sort = NewspaperFilter.SortOrder.Rate
			rebuildMenu(filter)
			detailsListener?.onFilterChanged(filter)
		})
		menuItems.add(PopupItem(0, R.drawable.ic_sort_date, context.getString(R.string.sort_by_date), null,
				filter.sort == NewspaperFilter.SortOrder.Date) { _, _, _ ->
			popupMenu?.dismiss()
			filter.sort = NewspaperFilter.SortOrder.Date
			rebuildMenu(filter)
			detailsListener?.onFilterChanged(filter)
		})
	}

	/**
	 * Same shape as the sort section, but the choice is stored in viewMode rather than in the
	 * filter, and the listener gets onViewModeChanged. The filter is passed only so rebuildMenu
	 * can redraw the sort items as well.
	 */
	private fun addViewModeItems(filter: NewspaperFilter) {
		// Section header
		menuItems.add(PopupItem(1, 0, context.getString(R.string.view_as), null, null))
		menuItems.add(PopupItem(0, R.drawable.ic_view_list, context.getString(R.string.view_as_list), null,
				viewMode == LocalStoreViewMode.List) { _, _, _ ->
			popupMenu?.dismiss()
			viewMode = LocalStoreViewMode.List
			rebuildMenu(filter)
			detailsListener?.onViewModeChanged(viewMode)
		})
		menuItems.add(PopupItem(0, R.drawable.ic_view_grid, context.getString(R.string.view_as_grid), null,
				viewMode == LocalStoreViewMode.Grid) { _, _, _ ->
			popupMenu?.dismiss()
			viewMode = LocalStoreViewMode.Grid
			rebuildMenu(filter)
			detailsListener?.onViewModeChanged(viewMode)
		})
	}

	override fun bind(model: PublicationsModel,
	                  filter: NewspaperFilter,
	                  countries: List<CountryInfo>,
	                  categories: List<Category>,
	                  languages: List<LanguageInfo>,
	                  regions: RegionsInfo?,
	                  topLevelFiltersList: List<BannerItem>?,
	                  webContentType: NavigationTarget?,
	                  customCategories: List<Category>?,
	                  bookCategories: List<BookCategory>
	) {
		super.bind(model, filter, countries, categories, languages, regions, topLevelFiltersList, webContentType, customCategories, bookCategories)
		// Passes an empty book category list, so this path never shows the book categories button;
		// only a direct bindFilter call with categories does.
		bindFilter(model, filter, emptyList(), webContentType)
	}

	override fun onViewInflated() {
		titleOffsetX = context.resources.getDimension(R.dimen.publications_toolbar_title_offset)
		toolbarTools.setNavigationOnClickListener { onBackClick() }
		val view = findViewById<View>(R.id.icon_tools)
		view.setOnClickListener { onIconToolsClick(view) }
	}

	override fun shouldHideNavigationIcon() = filterEnabled

	fun isSearchVisible() = searchViewVisible

	/**
	 * Both section switches come from boolean resources, so which sections appear can differ by
	 * resource configuration.
	 */
	private fun isSortMenuEnabled() = resources.getBoolean(R.bool.publications_sort_menu_enabled)

	private fun isViewModeMenuEnabled() = resources.getBoolean(R.bool.publications_view_mode_menu_enabled)

	private fun onBackClick() {
		onBackClickListener?.invoke()
	}

	/**
	 * Builds a new popup on every click over the current menuItems and keeps it so item clicks can
	 * close it.
	 */
	private fun onIconToolsClick(anchor: View) {
		val popup = FixedWidthPopup.create(context)
		popup.setAdapter(CheckedPopupAdapter(context, menuItems))
		popup.setAnchorView(anchor)
		popup.show()
		popupMenu = popup
	}


	/**
	 * Writes filter.title into both the regular and the fixed title. The web banner loads only
	 * when core services enable it and a target is given.
	 */
	fun bindFilter(model: PublicationsModel, filter: NewspaperFilter, bookCategories: List<BookCategory>, webContentType: NavigationTarget? = null) {
		if (isFixedTitleEnabled) {
			showFixedTitle()
		}
		toolbarTitle.text = filter.title
		findViewById<TextView>(R.id.fixed_title).text = filter.title

		rebuildMenu(filter)

		if (bookCategories.isNotEmpty()) {
			// Book categories take the place of the other filter buttons, so align the layout to the left
			findViewById<View>(R.id.filters_container).setPadding(resources.getDimensionPixelOffset(R.dimen.publications_horizontal_padding), 0, 0, 0)
			showBookCategories(model, filter, bookCategories)
		}

		if (AppContainer.peekInstance().coreServices.isWebContentBannerEnabled() && webContentType != null) {
			webViewBanner.loadWith(webContentType)
		}
	}

	fun setOnBackClickListener(listener: () -> Unit) {
		onBackClickListener = listener
	}

	fun setSearchViewVisible(visible: Boolean) {
		this.searchViewVisible = visible
	}

	/**
	 * convert filters to popup items
	 */
	fun rebuildMenu(filter: NewspaperFilter) {
		// Clearing first keeps repeated calls from duplicating entries.
		menuItems.clear()
		if (isSortMenuEnabled()) addSortItems(filter)
		if (isViewModeMenuEnabled()) addViewModeItems(filter)

		// The icon is hidden when showIconTools is false or when neither section added items, for
		// example when both resource switches are false.
		findViewById<View>(R.id.icon_tools).visibility = if (!showIconTools or menuItems.isEmpty()) {
			View.GONE
		} else {
			View.VISIBLE
		}
	}

	/**
	 * Hides the five other filter buttons and shows only the book categories button. Its click
	 * handler captures the model, filter and list passed in at this moment.
	 */
	private fun showBookCategories(model: PublicationsModel, filter: NewspaperFilter, bookCategories: List<BookCategory>) {
		categoriesButton.visibility = View.GONE
		countriesButton.visibility = View.GONE
		languagesButton.visibility = View.GONE
		regionsButton.visibility = View.GONE
		customCategoriesButton.visibility = View.GONE
		bookCategoriesButton.visibility = View.VISIBLE

		bookCategoriesButton.setOnClickListener { view ->
			onBookCategoryClick(model, filter, bookCategories, view)
		}
	}

	private fun onBookCategoryClick(
		model: PublicationsModel,
		filter: NewspaperFilter,
		bookCategories: List<BookCategory>,
		anchoredTo: View
	) {
		val filterArgs = BookCategoryArgs(filter, bookCategories, anchoredTo)
		// Sets the args, then resets the helper to null right away, so the helper does not keep
		// holding them after this click.
		model.navigationHelper.setValue(filterArgs)
		model.navigationHelper.setValue(null)
	}
}
