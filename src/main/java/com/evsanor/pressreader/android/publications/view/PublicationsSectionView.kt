/*
 * Shows a section of publications in a RecyclerView, as a horizontal carousel or a vertical grid
 * depending on isHorizontal. init inflates getLayoutId, sets the layout manager, decoration and
 * padding, and attaches a scroll listener that tells scrollListener when fewer than five items
 * remain. bindWithMode builds a NewspaperFilterAdapter through createAdapter with a page size from
 * calculatePageSize, submits the list, installs the adapter, calls onAdapterCreated, and then
 * restores saved layout state; updateNewspapers later resubmits to that same adapter. Because the
 * open methods called in init run during construction, subclass overrides of them see the
 * subclass's own properties not yet initialized.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Point
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.extensions.remainingItemCount
import com.evsanor.pressreader.android.publications.adapter.NewspaperFilterAdapter
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.resources.BoolRes
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import com.evsanor.pressreader.android.view.decoration.LeftMarginDecoration
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.min

open class PublicationsSectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var idObject: Any? = null
    /**
     * Copied into the adapter as showDate and showDownload only when it is created, so a change
     * needs another bind to take effect.
     */
    var haveIssues = false
    var linkedService = false

    /**
     * Invoked from every scroll callback while near the end, so it can be called many times for
     * one gesture and must tolerate repeats.
     */
    var scrollListener: ScrollListener? = null

    lateinit var itemsRecycler: RecyclerView

    init {
        val view =
            LayoutInflater.from(context).inflate(getLayoutId(), this)

        if (view != null) {
            itemsRecycler = view.findViewById(ViewIds.publicationsCarouselItemsView)
            if (isHorizontal()) {
                itemsRecycler.layoutManager =
                    LinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false)
                itemsRecycler.addItemDecoration(LeftMarginDecoration(getItemSpacing()))
            } else {
                itemsRecycler.layoutManager = GridLayoutManager(
                    this.context, getGridSpanCount())
                itemsRecycler.addItemDecoration(ItemSpacingDecoration(getItemSpacing()))

                // Example: an edge padding of 32 and an item spacing of 8 give a start padding of
                // 32 and an end padding of 24.
                val startPadding = getGridEdgePadding()
                val endPadding = view.resources.getDimensionPixelOffset(DimenRes.itemSpacing)

                itemsRecycler.setPadding(startPadding, itemsRecycler.paddingTop,
                    startPadding - endPadding, itemsRecycler.paddingBottom)
            }

            itemsRecycler.isNestedScrollingEnabled = false

            attachScrollListener()
        }
    }

    private fun attachScrollListener() {
        // Checking in both callbacks catches the near-end state both while scrolling and when
        // scrolling settles.
        itemsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                notifyIfNearEnd(recyclerView)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                notifyIfNearEnd(recyclerView)
            }
        })
    }

    private fun notifyIfNearEnd(recyclerView: RecyclerView) {
        val remaining = recyclerView.remainingItemCount
        // A negative count is treated as unknown and triggers nothing.
        if (remaining < 0) {
            return
        }

        // Ask for more once fewer than five items are left to scroll
        if (remaining < 5) {
            scrollListener?.onNearEnd(this@PublicationsSectionView)
        }
    }

    /**
     * Declared after the init block, so it is not yet initialized while init runs; each adapter
     * receives it, and clearSubscriptions clears it.
     */
    protected val subscription = CompositeDisposable()

    protected open fun isHorizontal(): Boolean {
        return true
    }

    /**
     * Used only when isHorizontal returns false.
     */
    protected open fun getGridSpanCount() = 2
    protected open fun getGridEdgePadding(): Int {
        return resources.getDimensionPixelOffset(DimenRes.gridEdgePadding)
    }

    fun bind(
        newspapers: List<HubItemView<*>>,
        baseUrl: String,
        state: Parcelable?
    ) {
        // Binds with the All filter mode.
        bindWithMode(newspapers, baseUrl, state, NewspaperFilter.Mode.All)
    }

    protected open fun createAdapter(
        baseUrl: String,
        pageSize: Point,
        mode: NewspaperFilter.Mode
    ): NewspaperFilterAdapter {
        // A new adapter is built on every bind, replacing the previous one on the recycler.
        return NewspaperFilterAdapter(
            baseUrl,
            pageSize,
            isHorizontal(),
            subscription,
            mode
        ).apply {
            showDate = haveIssues
            showDownload = linkedService
        }
    }

    open fun bindWithMode(
        newspapers: List<HubItemView<*>>,
        baseUrl: String,
        state: Parcelable?, mode: NewspaperFilter.Mode
    ) {
        val adapter = createAdapter(
            baseUrl,
            calculatePageSize(getGridSpacing(), getLargeSpacing()),
            mode
        )
        adapter.submitList(newspapers)
        itemsRecycler.adapter = adapter;

        onAdapterCreated(adapter)

        // Restored only after the adapter and its list are in place.
        itemsRecycler.layoutManager?.onRestoreInstanceState(state)
    }

    interface ScrollListener {
        fun onNearEnd(view: PublicationsSectionView?)
    }

    open fun clearSubscriptions() {
        subscription.clear()
    }

    /**
     * Tablets keep the given size. On phones the width is capped at half of the shorter screen
     * side minus four item spacings, with height scaled to keep the ratio: for a 1080×1920 screen,
     * spacing 16, page 600×800, the cap is (1080 − 64) / 2 = 508, so the result is 508×677.
     */
    protected open fun calculatePageSize(pageWidth: Int, pageHeight: Int): Point {
        if (DisplayUtils.isTablet()) {
            return Point(pageWidth, pageHeight)
        } else {
            val screenSize = DisplayUtils.getScreenSize(context)
            // Taking the shorter side keeps the result the same in portrait and landscape.
            val actualWidth = min(screenSize.x, screenSize.y)
            val fullSpacing = getItemSpacing() * 4
            val expectedWidth = (actualWidth - fullSpacing) / 2
            val width = min(
                pageWidth,
                expectedWidth
            )
            val height = pageHeight * width / pageWidth

            return Point(width, height)
        }
    }

    open fun getGridSpacing(): Int {
        // Example: spacing 20, item spacing 10, screen 1270, inset 40 give width 1230 and
        // remainder 1230 % 30 = 0, which is under 6, so the spacing becomes 18.
        var spacing = context.resources.getDimensionPixelOffset(DimenRes.gridSpacing)
        val adjustSpacing = context.resources.getBoolean(BoolRes.adjustSpacing)

        if (adjustSpacing && DisplayUtils.isTablet()) {
            val screenWidth: Int = DisplayUtils.getScreenWidth(context)
            val gridStart = context.resources.getDimensionPixelOffset(DimenRes.contentInset)
            val fullSpacing = spacing + getItemSpacing()
            val width = screenWidth - gridStart

            val remainder = width % fullSpacing

            // Widen or narrow the spacing when the leftover width is almost a full column or nearly none
            spacing = when {
                remainder > fullSpacing * 0.95 -> (spacing * 1.05).toInt()
                remainder < fullSpacing * 0.2 -> (spacing * 0.9).toInt()
                else -> spacing
            }
        }

        return spacing
    }

    open fun getLargeSpacing(): Int {
        return context.resources.getDimensionPixelOffset(DimenRes.largeSpacing)
    }

    open fun getItemSpacing(): Int {
        return context.resources.getDimensionPixelOffset(DimenRes.itemSpacing)
    }

    /**
     * Pass the result back as the state argument of bind to restore the scroll position.
     */
    fun getRecyclerState(): Parcelable? {
        return itemsRecycler.layoutManager?.onSaveInstanceState()
    }

    protected open fun getLayoutId(): Int {
        return LayoutRes.publicationsSection
    }

    fun updateNewspapers(newspapers: List<HubItemView<*>>) {
        // Requires bind or bindWithMode to have run first; with no adapter installed the cast
        // fails.
        val adapter = itemsRecycler.adapter as NewspaperFilterAdapter
        adapter.submitList(newspapers)
    }

    /**
     * Called after the list is submitted and the adapter installed, but before layout state is
     * restored.
     */
    protected open fun onAdapterCreated(adapter: NewspaperFilterAdapter) {}
}
