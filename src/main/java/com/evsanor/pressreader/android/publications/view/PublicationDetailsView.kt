/*
 * Shows publications in a grid RecyclerView using one of two adapters. In paged mode a grid
 * adapter gets its items by observing the view model's latest issues. In flat mode another adapter
 * receives the passed newspaper list directly. setNewspapers decides whether the adapter must be
 * rebuilt, then waits until the view is laid out, because cell sizes come from the measured width.
 * onClear holds the step that removes the latest-issues observer and runs before each rebuild and
 * on detach. A scrollToIssueDate call made while no grid adapter is set is stored in pendingAction
 * and replayed at the end of the next adapter build.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.extensions.doOnLaidOut
import com.evsanor.pressreader.android.publications.adapter.PublicationAdapter
import com.evsanor.pressreader.android.publications.adapter.PublicationDetailsAdapter
import com.evsanor.pressreader.android.publications.adapter.PublicationDetailsGridAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.toHubItemViewPublications
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.IntegerRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import io.reactivex.disposables.CompositeDisposable
import java.util.Date

class PublicationDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private lateinit var itemsRecycler: RecyclerView
    private val disposables = CompositeDisposable()
    /**
     * A value of -1 marks the edge padding as unset. applyPadding uses the dimension resource for
     * any value of zero or below.
     */
    private var edgePadding = -1
    val verticalItemSpacing = resources.getDimensionPixelOffset(DimenRes.publication_details_vertical_spacing)
    /**
     * Used both for the right padding and for cell widths. setHorizontalItemSpacing only stores
     * it, so it takes effect on the next applyPadding call or adapter build.
     */
    private var horizontalItemSpacing = resources.getDimensionPixelOffset(DimenRes.publication_details_horizontal_spacing)

    /**
     * Holds the mode of the installed adapter. setNewspapers compares it with the requested mode
     * to decide whether to rebuild.
     */
    var paged = false
        set(value) {
            field = value
        }

    /**
     * Cleanup for the current adapter. It is set only in paged mode, where it removes the
     * latest-issues observer, and it is invoked and cleared before each rebuild and on detach.
     */
    var onClear: (() -> Unit)? = null

    private var pendingAction: (() -> Unit)? = null

    init {
        val mainView = LayoutInflater.from(context).inflate(LayoutRes.publication_details_view,
            this)
        // itemsRecycler is lateinit and assigned only in setUpRecycler, so every other method
        // depends on this call having run.
        if (mainView != null) {
            setUpRecycler()
        }
    }

    private fun updateAdapter(
        newspapers: List<HubItem.Newspaper>,
        lifecycleOwner: LifecycleOwner,
        viewModel: PublicationDetailsViewModel,
        isNested: Boolean,
        replaceTitleWithDate: Boolean,
        editionMode: Boolean
    ) {
        val columns = resources.getInteger(IntegerRes.publication_details_columns)

        // Example with 3 columns, width 1000, paddings 40 and 24, and spacing 16: the grid width
        // is 1000-40-24-48 = 888 and the cell width is 296. The height is 296 × 1.29 = 381.84,
        // truncated to 381.
        val gridWidth =
            measuredWidth - itemsRecycler.paddingLeft - itemsRecycler.paddingRight - horizontalItemSpacing * columns
        val cellWidth = gridWidth / columns
        val cellHeight = (cellWidth * 1.29f).toInt()

        // In paged mode the adapter starts empty and the passed newspapers list is not used; items
        // arrive only through observeItems.
        if (paged) {
            val adapter = PublicationDetailsGridAdapter(
                Point(cellWidth, cellHeight), false, subscription = disposables,
                lifecycleOwner = lifecycleOwner, viewModel = viewModel, showTitle = isNested
            ).apply {
                showDate = true
            }
            itemsRecycler.adapter = adapter

            observeItems(lifecycleOwner, viewModel)

            onClear = {
                removeObservers(lifecycleOwner, viewModel)
            }
        } else {
            itemsRecycler.adapter =
                PublicationDetailsAdapter(
                    Point(cellWidth, cellHeight),
                    false,
                    subscription = disposables,
                    lifecycleOwner = lifecycleOwner,
                    viewModel = viewModel,
                    showServiceSelection = isNested,
                    mode = NewspaperFilter.Mode.All,
                    replaceTitleWithDate = replaceTitleWithDate,
                    openIssueFromStart = editionMode
                )

            // In flat mode the list is converted and submitted at once, and onClear stays null.
            val items = newspapers.toHubItemViewPublications()
            (itemsRecycler.adapter as PublicationAdapter).submitList(items)
        }

        // The action is copied and cleared before it runs. If the action stores a new pending
        // action, as scrollToIssueDate does when no grid adapter exists, that new action survives
        // instead of being wiped.
        val action = pendingAction
        pendingAction = null
        action?.invoke()
    }

    private fun observeItems(lifecycleOwner: LifecycleOwner, viewModel: PublicationDetailsViewModel) {
        // Null emissions are ignored. Each non-null Resource rebuilds the whole list, and the
        // loading cell stays visible while flag is false.
        viewModel.getLatestIssues().observe(lifecycleOwner) {
            if (it == null) return@observe
            // This cast depends on onClear removing this observer before setNewspapers installs
            // any other adapter.
            val adapter = itemsRecycler.adapter as PublicationDetailsGridAdapter
            buildHubItems(adapter, it, viewModel)
            adapter.loadingCellVisible = !it.flag
        }
    }

    private fun removeObservers(lifecycleOwner: LifecycleOwner, viewModel: PublicationDetailsViewModel) {
        viewModel.getLatestIssues().removeObservers(lifecycleOwner)
    }

    private fun buildHubItems(
        adapter: PublicationDetailsGridAdapter,
        publications: Resource<List<Publication>>,
        viewModel: PublicationDetailsViewModel
    ) {
        // If data is null, items is null, the headers are skipped, and null is submitted.
        val items = publications.data?.map<Publication, HubItemView<*>> { publication ->
            HubItemView.Publication(HubItem.Newspaper(publication, false))
        }?.toMutableList()

        // Both headers are inserted at index 0, so the later one comes first. [A, B] becomes
        // [ServiceSelection, A, B] and then [AutoDownload, ServiceSelection, A, B].
        items?.apply {
            if (viewModel.isFavoriteAllowed()) {
                add(0, HubItemView.ServiceSelectionHeader())
            }
            if (viewModel.getHubEnabled()) {
                add(0, HubItemView.AutoDownloadHeader())
            }
        }

        adapter.submitList(items)
    }

    private fun applyPadding() {
        // The right padding is reduced by the item spacing. For example, an edge padding of 32 and
        // a spacing of 8 give a left padding of 32 and a right padding of 24.
        val maxPadding = if (edgePadding <= 0) {
            resources.getDimensionPixelOffset(DimenRes.publication_details_edge_padding)
        } else {
            edgePadding
        }
        itemsRecycler.setPadding(
            maxPadding,
            itemsRecycler.paddingTop,
            maxPadding - horizontalItemSpacing,
            itemsRecycler.paddingBottom
        )
    }

    fun setNewspapers(
        newspapers: List<HubItem.Newspaper>,
        lifecycleOwner: LifecycleOwner,
        viewModel: PublicationDetailsViewModel,
        isPaged: Boolean,
        isNested: Boolean = false,
        replaceTitleWithDate: Boolean = true,
        editionMode: Boolean = false
    ) {
        // The adapter is rebuilt only when none is set or the paged mode changes. Otherwise the
        // passed list is submitted to the existing adapter in flat mode.
        val adapterNeedsToUpdate = itemsRecycler.adapter !is PublicationAdapter || paged != isPaged
        // paged is updated at once, before the deferred rebuild, so a second call made before
        // layout compares against the new mode.
        paged = isPaged
        if (!adapterNeedsToUpdate) {
            // When the paged adapter is kept, nothing is submitted, because its list comes only
            // from the view model.
            if (!isPaged) {
                (itemsRecycler.adapter as PublicationAdapter).submitList(newspapers.toHubItemViewPublications())
            }
            return
        }

        // The rebuild waits for layout because updateAdapter divides measuredWidth into cells. The
        // old observer is removed before the new adapter is created.
        doOnLaidOut {
            onClear?.invoke()
            onClear = null
            updateAdapter(newspapers, lifecycleOwner, viewModel, isNested, replaceTitleWithDate, editionMode)
        }
    }

    private fun setUpRecycler() {
        itemsRecycler = findViewById(ViewIds.publications_detailed_items_view)
        // Removes every existing decoration so that only the spacing decoration added below
        // applies.
        while (itemsRecycler.itemDecorationCount > 0) {
            itemsRecycler.removeItemDecorationAt(0)
        }

        val spans = resources.getInteger(IntegerRes.publication_details_columns)

        itemsRecycler.layoutManager = GridLayoutManager(context, spans).apply {
            orientation = RecyclerView.VERTICAL
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The adapter is read at lookup time, so spans follow whichever adapter is
                    // currently installed. With no adapter the type is null and each item takes
                    // one span.
                    val adapter = itemsRecycler.adapter
                    val type = adapter?.getItemViewType(position)
                    // View types 14 and 15 always fill the whole row, type 16 only in the paged adapter
                    val isFullSpanByType = type == 14 ||
                        type == 15
                    val isSpanNoneHeader = adapter is PublicationDetailsGridAdapter &&
                        type == 16
                    return if (isFullSpanByType || isSpanNoneHeader) {
                        spans
                    } else {
                        1
                    }
                }
            }
        }

        // Uses only the vertical spacing, with ServiceSelectionFrameLayout passed as the excluded
        // class.
        itemsRecycler.addItemDecoration(ItemSpacingDecoration(verticalItemSpacing).apply {
            setExcludedClasses(mutableListOf<Class<*>>(ServiceSelectionFrameLayout::class.java))
        })

        // At init edgePadding is still -1, so the padding comes from the resource.
        applyPadding()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear() disposes the adapters' subscriptions but leaves the container usable for later
        // ones.
        disposables.clear()
        onClear?.invoke()
        onClear = null
    }

    fun scrollToIssueDate(date: Date) {
        // With the flat adapter or no adapter, the call is deferred until the next adapter build.
        val adapter = itemsRecycler.adapter as? PublicationDetailsGridAdapter
        if (adapter == null) {
            pendingAction = { scrollToIssueDate(date) }
        } else {
            // The whole list is scanned and the view scrolls at every match, so the last item with
            // that issue date wins.
            adapter.currentList.forEachIndexed { index, hubItemView ->
                val newspaper = (hubItemView as? HubItemView.Publication)?.firstItem() as HubItem.Newspaper?
                if (newspaper?.newspaper?.issueDate == date) {
                    itemsRecycler.scrollToPosition(index)
                }
            }
        }
    }

    fun getHorizontalItemSpacing() = horizontalItemSpacing

    fun setHorizontalItemSpacing(padding: Int) {
        horizontalItemSpacing = padding
    }

    /**
     * Only the bottom padding changes; the other three sides are kept.
     */
    fun setBottomOffset(offset: Int) {
        itemsRecycler.setPadding(
            itemsRecycler.paddingLeft,
            itemsRecycler.paddingTop,
            itemsRecycler.paddingRight,
            offset
        )
    }

    /**
     * Only the top padding changes; the other three sides are kept.
     */
    fun setTopOffset(offset: Int) {
        itemsRecycler.setPadding(
            itemsRecycler.paddingLeft,
            offset,
            itemsRecycler.paddingRight,
            itemsRecycler.paddingBottom
        )
    }

    /**
     * The padding is reapplied at once, but cell sizes in an existing adapter are not recomputed
     * until the next rebuild.
     */
    fun setRecyclerHorizontalPaddings(edgePadding: Int, itemPadding: Int) {
        this.edgePadding = edgePadding
        horizontalItemSpacing = itemPadding
        applyPadding()
    }
}
