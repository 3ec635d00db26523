/*
 * Shows publication search results in a grid whose items are sized from the view's measured width,
 * and binds to a SearchViewModel through a weak reference. bind waits for a layout pass and then
 * runs setupRecycler, which builds the adapter, attaches a scroll listener, observes the results
 * and loading status, and restores any saved scroll state. Each LiveData update reaches onChanged,
 * which rebuilds the list in updateAdapter. onClear holds the teardown for the current setup and
 * is run before the next setup or on detach. The scroll state is saved into the view model's
 * viewStates on detach.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.publications.adapter.SearchResultsPublicationsAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.PublicationsSearchResult
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.IntegerRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.bindStatus
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import java.lang.ref.WeakReference

class SearchResultsPublicationsView : FrameLayout, Observer<Resource<PublicationsSearchResult>> {
    private val subscription = io.reactivex.disposables.CompositeDisposable()
    /**
     * Any value of 0 or less, including this initial -1, makes applyPadding fall back to the
     * publications_edge_padding dimension.
     */
    private var edgePadding = -1 // to find if custom edge padding was set

    /**
     * updateAdapter reads this list to drop these publications from the fresh results and to
     * re-insert them after the sorting item.
     */
    private val shownNewspapers = mutableListOf<Publication>()
    /**
     * Set by setupRecycler to unbind the observers and scroll listener of that setup; callers run
     * it once and then null it.
     */
    var onClear: (() -> Unit)? = null
    private var pendingOnClear: (() -> Unit)? = null
    private lateinit var itemsRecycler: RecyclerView
    val verticalItemSpacing = resources.getDimensionPixelOffset(DimenRes.publications_vertical_item_spacing)
    var horizontalItemSpacing = resources.getDimensionPixelOffset(DimenRes.publications_horizontal_item_spacing)

    private lateinit var loadingStatusView: LoadingStatusView
    /**
     * Kept in a field so that unbindViewModel can remove the same observer instance that
     * observeViewModel added.
     */
    private val loadingObserver = Observer<Resource<Boolean>> {
        showLoadingStatus(it)
    }

    // Bound view model, used to save and restore the list scroll state
    private var viewModelRef = WeakReference<SearchViewModel?>(null)

    /**
     * Key under which the layout manager's saved state is stored in, and read back from, the view
     * model's viewStates.
     */
    private val stateKey = "publicationsTab"

    constructor(
        context: Context
    ) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        val root = LayoutInflater
            .from(context)
            .inflate(LayoutRes.search_results_publications_view, this)

        root ?: return

        loadingStatusView = root.findViewById(ViewIds.search_results_publications_loading_status_view)

        initItemsRecycler()
    }

    private fun initItemsRecycler() {
        itemsRecycler = findViewById(ViewIds.search_results_publications_items_view)
        itemsRecycler.run {
            // Clearing first leaves the spacing decoration added below as the only one.
            while (itemDecorationCount > 0) {
                removeItemDecorationAt(0)
            }

            val spanCount = resources.getInteger(IntegerRes.publications_span_count)
            val layoutManager = GridLayoutManager(context, spanCount).apply {
                orientation = RecyclerView.VERTICAL
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // The adapter is read on every call, so the lookup follows whatever
                        // adapter is set later; with no adapter the type is null and the item
                        // takes one column.
                        val adapter = itemsRecycler.adapter
                        val itemViewType = adapter?.getItemViewType(position)
                        // These view types take the whole row
                        val isPublicationItem = itemViewType == 25
                        val isOldPublication =
                            adapter is SearchResultsPublicationsAdapter && itemViewType == 16
                        return if (isPublicationItem || isOldPublication) {
                            spanCount
                        } else {
                            1
                        }
                    }
                }
            }

            setLayoutManager(layoutManager)
            addItemDecoration(
                ItemSpacingDecoration(
                    verticalItemSpacing
                ).apply {
                    //Service selection bar should have no paddings
                    setExcludedClasses(arrayListOf<Class<*>>(ServiceSelectionFrameLayout::class.java))
                }
            )
            // Padding needs itemsRecycler, so it can only be applied once the recycler has been
            // found.
            applyPadding()
        }
    }

    private fun applyPadding() {
        // Set horizontal margins
        val edgeMargins = edgePadding.takeIf { it > 0 }
            ?: resources.getDimensionPixelOffset(DimenRes.publications_edge_padding)
        itemsRecycler.setPadding(
            edgeMargins,
            itemsRecycler.paddingTop,
            edgeMargins - horizontalItemSpacing,
            itemsRecycler.paddingBottom
        )
    }

    private fun setupRecycler(lifecycleOwner: LifecycleOwner, viewModel: SearchViewModel) {
        val spanCount = resources.getInteger(IntegerRes.publications_span_count)
        // Example: measuredWidth 1080, padding 48 and 32, spacing 16, three columns gives
        // (1080-48-32-48)/3 = 317 px wide and (317*1.29).toInt() = 408 px high. measuredWidth must
        // already be set by a layout, or the width is wrong.
        val itemWidth = (measuredWidth - itemsRecycler.paddingLeft - itemsRecycler.paddingRight
                - horizontalItemSpacing * spanCount) / spanCount
        val itemHeight = (itemWidth * 1.29f).toInt()

        val adapter = SearchResultsPublicationsAdapter(
            Point(itemWidth, itemHeight),
            false,
            subscription,
            lifecycleOwner,
            viewModel
        )

        // A new listener is made for each setup, so the onClear closure below removes exactly this
        // one.
        val scrollListener = ScrollResetListener(viewModel)
        itemsRecycler.apply {
            this.adapter = adapter
            addOnScrollListener(scrollListener)
        }
        // onChanged casts the recycler's adapter, so the adapter is set before the observers can
        // deliver a value.
        observeViewModel(lifecycleOwner, viewModel)

        // Captures this setup's view model and listener, so a later bind with another view model
        // still tears down this one.
        onClear = {
            unbindViewModel(viewModel)
            itemsRecycler.removeOnScrollListener(scrollListener)
        }
        pendingOnClear?.invoke()
        pendingOnClear = null

        itemsRecycler.run {
            // Reads the state that onDetachedFromWindow saved under stateKey. When there is no
            // saved state, or the view model has been collected, null is passed to the layout
            // manager.
            val recyclerState = layoutManager?.run {
                viewModelRef.get()?.viewStates?.get(stateKey)
            }
            layoutManager?.onRestoreInstanceState(recyclerState)
        }
    }

    private fun showLoadingStatus(status: Resource<Boolean>?) {
        status ?: return
        status.bindStatus(loadingStatusView, context.resources.getString(StringRes.publications_status_message))
    }

    private fun observeViewModel(lifecycleOwner: LifecycleOwner, viewModel: SearchViewModel) = with(viewModel) {
        publicationsSearchResult.observe(lifecycleOwner, this@SearchResultsPublicationsView)
        publicationsStatus.observe(lifecycleOwner, loadingObserver)
    }

    private fun unbindViewModel(viewModel: SearchViewModel) = with(viewModel) {
        publicationsSearchResult.removeObserver(this@SearchResultsPublicationsView)
        publicationsStatus.removeObserver(loadingObserver)
    }

    private fun updateAdapter(
        adapter: SearchResultsPublicationsAdapter,
        data: Resource<List<Publication>>
    ) {

        // Publications already in shownNewspapers are dropped and the rest are wrapped as
        // newspaper hub items. When the result has no data, the list is null and null is
        // submitted.
        val publicationsToShow = data.data?.filter {
            // Filter newspapers that where loaded before
            shownNewspapers.contains(it).not()
        }
            ?.map {
                HubItemView.Publication(HubItem.Newspaper(it, false))
            }?.toMutableList<HubItemView<*>>()

        val oldPublications = shownNewspapers.map {
            HubItemView.Publication(HubItem.Newspaper(it, false))
        }.toMutableList()

        // Example: fresh results [A, B] with an empty shownNewspapers become [Sorting, A, B]. With
        // shownNewspapers [C] they become [Sorting, C, A, B].
        publicationsToShow?.run {
            if (size > 0 && last() !is HubItemView.Sorting) {
                add(0, HubItemView.Sorting())
            }
            if (oldPublications.isNotEmpty()) {
                addAll(1, oldPublications)
            }
        }


        adapter.submitList(publicationsToShow)
    }

    // Wait until the next layout is finished for this view and then setup recycler.
    fun bind(lifecycleOwner: LifecycleOwner, viewModel: SearchViewModel, isUpdateNeeded: Boolean) {
        // Updated even when the early return below is taken, so detaching saves the scroll state
        // into the most recently bound view model.
        viewModelRef = WeakReference(viewModel)
        // With an adapter and observers already set and no update asked for, the recycler and its
        // observers are left as they are.
        if (itemsRecycler.adapter != null && onClear != null && !isUpdateNeeded) {
            return
        }
        doOnLaidOut {
            // Tears down the observers and listener of any earlier setup before new ones are
            // added, so results are not delivered twice.
            onClear?.invoke()
            onClear = null
            setupRecycler(lifecycleOwner, viewModel)
        }
    }

    override fun onChanged(result: Resource<PublicationsSearchResult>?) {
        if (result == null) return
        // Success rebuilds the list and sets the adapter's loader flag from result.flag. Empty
        // clears the list. Other states leave the adapter unchanged.
        with(itemsRecycler.adapter as SearchResultsPublicationsAdapter) {
            when (result) {
                is Resource.Success -> {
                    val value = result.value
                    updateAdapter(
                        adapter = this,
                        data = value.newspapers
                    )
                    setHasLoader(result.flag)
                }
                is Resource.Empty -> {
                    submitList(null)
                    notifyDataSetChanged()
                }
                else -> {}
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The state is saved before onClear runs, while the layout manager still holds the current
        // scroll position.
        viewModelRef.get()?.viewStates?.put(stateKey, itemsRecycler.layoutManager?.onSaveInstanceState())
        subscription.clear()
        onClear?.invoke()
        onClear = null
    }

    fun setRecyclerHorizontalPaddings(edgePadding: Int, itemSpacing: Int) {
        // Item sizes are computed only in setupRecycler, so new spacing changes the padding at
        // once but does not resize items until the next setup.
        this.edgePadding = edgePadding
        this.horizontalItemSpacing = itemSpacing
        applyPadding()
    }

    fun setTopOffset(offset: Int) {
        // Only the top padding changes, so the horizontal padding set by applyPadding is kept.
        itemsRecycler.setPadding(
            itemsRecycler.paddingLeft, offset,
            itemsRecycler.paddingRight, itemsRecycler.paddingBottom
        )
    }

    fun setBottomOffset(offset: Int) {
        // Only the bottom padding changes, so the other three sides are kept.
        itemsRecycler.setPadding(
            itemsRecycler.paddingLeft, itemsRecycler.paddingTop,
            itemsRecycler.paddingRight, offset
        )
    }

    private class ScrollResetListener(private val viewModel: SearchViewModel) :
        RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Any vertical scroll, in either direction, hides the results flag. A purely
            // horizontal scroll (dy == 0) leaves it as it is.
            if (dy != 0) {
                viewModel.resultsVisible.value = false
            }
        }
    }
}
