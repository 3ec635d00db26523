/*
 * Lists downloaded publications in a grid or list, and shows an empty-state view when there are
 * none. initLayout inflates the layout, reads the column count and installs a grid with item
 * spacing. bind then picks the layout manager for the mode, pads the list, installs a
 * DownloadedAdapter and asks the model to load issues sized to the screen. Once loading emits,
 * bindModel observes the model's items and feeds them to the adapter. Detaching disposes both the
 * shared CompositeDisposable and the items subscription; reattaching restores only the items
 * subscription.
 */
package com.evsanor.pressreader.android.mylibrary

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem as LibraryItem
import com.evsanor.pressreader.android.f2.e.zipIfNotNull
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.IntegerRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.v2.thumbnail.view.MyLibraryListItemView
import com.evsanor.pressreader.android.v2.thumbnail.view.MyLibraryThumbnailView
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import com.evsanor.pressreader.android.view.decoration.ItemSpacingDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class DownloadedView : FrameLayout {
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var modelSubscription: Disposable? = null
    private var boundModel: MyLibraryViewModel? = null
    /**
     * Read from an integer resource in initLayout; used both as the grid span and as the carousel
     * width divisor.
     */
    private var columnCount: Int = 0
    protected val subscription = CompositeDisposable()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * The container argument is not used; this delegates with null attributes.
     */
    constructor(context: Context, container: ViewGroup) : this(context, null as AttributeSet?)

    private fun updateEmptyState(items: List<PublicationConfig>) {
        // On an empty list only visibility changes; the adapter keeps whatever items it had.
        if (items.isEmpty()) {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            (recyclerView?.adapter as? DownloadedAdapter)?.setItems(items)
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    private fun bindModel(model: MyLibraryViewModel) {
        boundModel = model
        // Disposing the previous subscription keeps exactly one items observer, since this runs
        // both after loading and on every reattach.
        modelSubscription?.dispose()
        modelSubscription = model.items.observeOn(AndroidSchedulers.mainThread()).subscribe { updateEmptyState(it) }
    }

    private fun setMode(mode: LocalStoreViewMode) {
        recyclerView?.let { recyclerView ->
            when (mode) {
                LocalStoreViewMode.Grid -> {
                    recyclerView.layoutManager = GridLayoutManager(recyclerView.context, columnCount)
                }
                LocalStoreViewMode.List -> {
                    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                }
                else -> {}
            }
        }
    }

    fun bind(model: MyLibraryViewModel, mode: LocalStoreViewMode) {
        setMode(mode)
        val screenSize = com.evsanor.pressreader.android.core.config.DisplayUtils.getScreenSize(context)
        val screenWidth = screenSize.x
        val screenHeight = screenSize.y
        val isTablet = com.evsanor.pressreader.android.core.config.DisplayUtils.isTablet()
        // Tablets get 40dp on the sides and 12dp on top; phones get 20dp for both.
        val sidePadding = com.evsanor.pressreader.android.core.config.DisplayUtils.dpToPx(if (isTablet) 40 else 20)
        val topPadding = com.evsanor.pressreader.android.core.config.DisplayUtils.dpToPx(if (isTablet) 12 else 20)

        recyclerView?.run {
            // Right padding is applied only in List mode; Grid leaves it at 0, and bottom padding
            // is always 0. clipToPadding is off so items scroll through the padded area.
            setPadding(sidePadding, topPadding, if (mode == LocalStoreViewMode.List) sidePadding else 0, 0)
            clipToPadding = false
            // Worked example: screenWidth 1080, a sidePadding dimension of 40, 3 columns,
            // itemSpacing 16 and 60px side padding give (1080 - 40) / 3 = 346.67. This truncates
            // to 346, and subtracting 16 and 60 leaves 270.
            val carouselWidth = ((screenWidth - resources.getDimension(DimenRes.sidePadding)) / columnCount).toInt() - resources.getDimension(DimenRes.itemSpacing).toInt() - sidePadding
            // Stable ids come from getItemId, which lets RecyclerView match rows across setItems
            // calls.
            adapter = DownloadedAdapter(model, mode, subscription).apply { setHasStableIds(true) }
            subscription.add(model.loadIssues(carouselWidth, screenWidth, screenHeight)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { bindModel(model) })
        }
    }

    protected open fun initLayout(context: Context, container: ViewGroup? = null) {
        LayoutInflater.from(context).inflate(LayoutRes.downloadedView, this)

        val value = TypedValue()
        // The resolved TypedValue's raw data holds the integer used as the column count.
        resources.getValue(IntegerRes.columnCount, value, true)
        columnCount = value.data
        val layoutManager = GridLayoutManager(context, columnCount)

        emptyView = findViewById(ViewIds.emptyView)

        recyclerView = findViewById<RecyclerView?>(ViewIds.itemsList)
                ?.apply {
                    setLayoutManager(layoutManager)
                    addItemDecoration(ItemSpacingDecoration( resources.getDimension(DimenRes.itemSpacing).toInt() ))
                }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the items subscription dropped by onDetachedFromWindow; issue loading is not
        // restarted.
        boundModel?.let { bindModel(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the loadIssues subscription and whatever else was added to the disposable shared
        // with DownloadedAdapter.
        subscription.clear()
        modelSubscription?.dispose()
        modelSubscription = null
    }

    /**
     * Binds publication configs to thumbnail views; a null model or missing items fall back to
     * placeholders.
     */
    class DownloadedAdapter(private val model: MyLibraryViewModel?, private val mode: LocalStoreViewMode, private val subscription: CompositeDisposable) : RecyclerView.Adapter<DownloadedAdapter.ItemViewHolder>() {
        private var items: List<PublicationConfig>? = null

        init {
            // Informs the model of the mode as soon as bind creates the adapter.
            model?.setViewMode(mode)
        }

        override fun onBindViewHolder(viewHolder: DownloadedAdapter.ItemViewHolder, position: Int) {
            if (mode == LocalStoreViewMode.Grid) {
                // Grid cells are sized to the model's previewSize; list rows keep their own size.
                model?.run { viewHolder.setThumbnailSize(previewSize) }
            }
            zipIfNotNull(model, items) { theModel, items ->
                val item = items[position]
                viewHolder.thumbnail.apply {
                    // Book items show the author, and all other items show the date.
                    showDate = item !is LibraryItem
                    showAuthor = item is LibraryItem
                    fakeThumbnailBackground = DrawableIds.placeholder
                    fakeThumbnailName = true
                    fakeThumbnailAuthor = true
                    thumbnailFitXy = true
                    // The task is created with the view's shared CompositeDisposable, which
                    // onDetachedFromWindow clears.
                    bind(theModel.createDownloadTask(item, subscription))
                }
            } ?: viewHolder.thumbnail.hideControlPanelAndShowPlaceholder()

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val thumbnailView = if (mode == LocalStoreViewMode.List) {
                MyLibraryListItemView(parent.context, null).apply { usingSelectionFrame = true }
            } else {
                MyLibraryThumbnailView(parent.context, null).apply { isUsingSelectionFrame = true }
            }
            return ItemViewHolder(thumbnailView)
        }

        override fun onViewRecycled(holder: ItemViewHolder) {
            super.onViewRecycled(holder)
            // Drops the old image so a reused holder does not briefly show another publication.
            holder.thumbnail.resetImage()
        }

        fun setItems(items: List<PublicationConfig>) {
            this.items = items
            notifyDataSetChanged()
        }

        // Placeholder items are shown until data is set
        override fun getItemCount(): Int {
            return items?.size ?: 4
        }

        override fun getItemId(i: Int): Long {
            val item = items?.get(i)
            // A null item (a placeholder row) takes the first branch and, like a missing issueId
            // or cid, ends at 0, so all placeholder rows share id 0. Other configs hash their cid.
            return if (item is MyLibraryItem || item == null) {
                (item as MyLibraryItem?)?.issueId?.hashCode()?.toLong()
            } else {
                item.cid?.hashCode()?.toLong()
            } ?: 0L
        }

        class ItemViewHolder(val thumbnail: ThumbnailView) : RecyclerView.ViewHolder(thumbnail) {
            private val container: View? = thumbnail.findViewById(ViewIds.thumbnailContainer)

            fun setThumbnailSize(size: Point) {

                // A zero width or height means there is no preview size yet, so the current size
                // is kept.
                if (size.x == 0 || size.y == 0) return

                container?.let { container ->
                    val layoutParams = container.layoutParams
                    if (layoutParams.width != size.x || layoutParams.height != size.y) {
                        layoutParams.width = size.x
                        layoutParams.height = size.y
                    }
                    // Reassigning the params makes the view request a new layout.
                    container.layoutParams = layoutParams
                }
            }
        }
    }
}
