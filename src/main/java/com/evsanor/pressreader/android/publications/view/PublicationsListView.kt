/*
 * Hosts a RecyclerView of publications that shows as a grid, a list or a horizontal carousel, and
 * asks a LoadMoreListener for more items as the end comes near. setNewspapers waits for layout so
 * that the first grid adapter can size its cells from the measured width; later calls reuse that
 * adapter and only submit the new list. setMode swaps the layout manager and the decorations, then
 * builds an adapter for the new mode from the current one. The CompositeDisposable is handed to
 * the adapter and is cleared when the view detaches.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.extensions.remainingItemCount
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.publications.adapter.NewspaperFilterAdapter
import com.evsanor.pressreader.android.publications.adapter.PublicationAdapter
import com.evsanor.pressreader.android.publications.adapter.PublicationListAdapter
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import com.evsanor.pressreader.android.view.decoration.LeftMarginDecoration
import javax.inject.Inject

/**
 * List of newspapers
 */
class PublicationsListView : FrameLayout {

	interface LoadMoreListener {
		fun onLoadMore(view: PublicationsListView)
	}

	lateinit var itemsRecycler: RecyclerView
	@Inject
	lateinit var openBookHelper: OpenBookHelper

	/**
	 * Passed into the adapter's constructor; it is cleared on detach without being disposed.
	 */
	protected val subscription = io.reactivex.disposables.CompositeDisposable()

	val verticalItemSpacing = resources.getDimensionPixelOffset(R.dimen.publications_vertical_item_spacing)
	val horizontalItemSpacing = resources.getDimensionPixelOffset(R.dimen.publications_horizontal_item_spacing)

	var listener: LoadMoreListener? = null
	/**
	 * Read into showDate only when a new adapter is created, so changing it later does not affect
	 * an adapter that already exists.
	 */
	var haveIssues = false

	constructor(context: Context) : this(context, null)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		// Fills openBookHelper, which bindAdapter later passes to the adapter.
		PublicationsViewInjector.component.injectPublicationsList(this)

		LayoutInflater.from(context).inflate(R.layout.publications_list_view, this)?.apply {
			itemsRecycler = findViewById(R.id.publications_detailed_items_view)

			// The view starts in Grid mode; no adapter exists yet, so switchAdapter does nothing
			// at this point.
			setMode(LocalStoreViewMode.Grid)
			setupScrollListener()
		}
	}

	/**
	 * Bind data
	 */
	fun setNewspapers(newspapers: List<HubItemView<*>>,
	                  baseUrl: String,
	                  mode: NewspaperFilter.Mode,
	) {

		// An empty list drops the adapter, so the deferred bindAdapter builds a fresh one and
		// measures the cell size again.
		if (newspapers.isEmpty()) {
			itemsRecycler.adapter = null
		}

		// We need to create adapter with size known
		doOnLaidOut {
			bindAdapter(
					newspapers,
					baseUrl,
					mode)
		}
	}

	private fun bindAdapter(
			newspapers: List<HubItemView<*>>,
			baseUrl: String,
			mode: NewspaperFilter.Mode,
	) {
		val adapter = itemsRecycler.adapter as? PublicationAdapter
		if (adapter == null) {
			val columns = resources.getInteger(R.integer.publications_column_count)
			// Cell width is the measured width minus the recycler's side padding and one
			// horizontal spacing per column, split across the columns. For example, width 1080,
			// paddings 48 and 32, spacing 16 and 3 columns give (1080-48-32-48)/3 = 317; the
			// height is 317*1.29, which is 408.
			val width = (this.measuredWidth -
					itemsRecycler.paddingLeft -
					itemsRecycler.paddingRight -
					horizontalItemSpacing * columns) / columns

			NewspaperFilterAdapter(
					baseUrl,
					Point(width, (width * 1.29f).toInt()),
					false,
					subscription,
					mode,
					openBookHelper
			).apply {
				showDate = haveIssues
				submitList(newspapers)
			}.also {
				itemsRecycler.adapter = it
			}
		} else {
			adapter.submitList(newspapers)
		}
	}

	private fun checkLoadMore(recyclerView: RecyclerView) {
		// check if need load more
		val remainingCount = recyclerView.remainingItemCount.takeIf { it >= 0 } ?: return
		// Fires when fewer than five items remain: 4 triggers it, 5 does not. A negative count
		// returns early. It runs on every scroll event while below five, so the listener can be
		// called many times in a row.
		if (remainingCount < 5) {
			listener?.onLoadMore(this)
		}
	}

	/**
	 * Acts only on an existing PublicationAdapter and builds the new adapter from it; Carousel and
	 * List both get the list adapter.
	 */
	private fun switchAdapter(mode: LocalStoreViewMode) {
		itemsRecycler.adapter?.let { adapter ->
			if (adapter is PublicationAdapter) {

				itemsRecycler.adapter = when(mode) {
					LocalStoreViewMode.Grid -> NewspaperFilterAdapter(adapter)
					else -> PublicationListAdapter(adapter)
				}
			}
		}
	}

	private fun setupScrollListener() {
		itemsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {

			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				// Checking on scroll-state changes as well as on scrolls catches the end being
				// reached when scrolling stops.
				checkLoadMore(recyclerView)
			}

			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				checkLoadMore(recyclerView)
			}
		})
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		subscription.clear()

	}

	fun setMode(mode: LocalStoreViewMode) {
		// Removing every decoration first stops spacing from stacking up over repeated mode
		// switches.
		while(itemsRecycler.itemDecorationCount > 0) {
			itemsRecycler.removeItemDecorationAt(0)
		}

		when(mode) {
			LocalStoreViewMode.Grid -> {
				val spanCount = resources.getInteger(R.integer.publications_column_count)
				itemsRecycler.layoutManager =
						GridLayoutManager(context, spanCount).also { layoutManager ->
							layoutManager.orientation = RecyclerView.VERTICAL
							layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
								override fun getSpanSize(position: Int): Int {
									// Items of view type 16 take the whole row
									return if (itemsRecycler.adapter?.getItemViewType(position) == 16) {
										spanCount
									} else {
										1
									}
								}
							})
						}

				itemsRecycler.addItemDecoration(ItemSpacingDecoration(verticalItemSpacing))

				val padding = resources.getDimensionPixelOffset(R.dimen.publications_horizontal_padding)
				// The right padding is one horizontal spacing smaller than the left. List and
				// Carousel do not reset this padding, so it stays after switching away from Grid.
				itemsRecycler.setPadding(
						padding,
						itemsRecycler.paddingTop,
						padding - horizontalItemSpacing,
						itemsRecycler.paddingBottom
				)
			}

			LocalStoreViewMode.List -> {
				itemsRecycler.layoutManager = LinearLayoutManager(context)
				itemsRecycler.addItemDecoration(ItemSpacingDecoration(horizontalItemSpacing))
			}

			LocalStoreViewMode.Carousel -> {
				itemsRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
				itemsRecycler.addItemDecoration(LeftMarginDecoration(horizontalItemSpacing))
			}

			else -> {}
		}

		switchAdapter(mode)
	}

	/**
	 * Only the top padding changes. setMode keeps the current top padding, so the offset survives
	 * mode switches.
	 */
	fun setTopOffset(offset: Int) {
		itemsRecycler.setPadding(
			itemsRecycler.paddingLeft,
			offset,
			itemsRecycler.paddingRight,
			itemsRecycler.paddingBottom
		)
	}

}
