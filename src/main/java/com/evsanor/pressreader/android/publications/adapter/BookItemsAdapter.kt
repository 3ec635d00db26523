/*
 * Feeds a RecyclerView with HubItem entries, showing each SingleBook as a ThumbnailView and each
 * Loader as a loading cell; any other HubItem kind throws when its view type is requested. New
 * lists are submitted through ListAdapter, whose DIFF_CALLBACK matches books by equality and
 * treats a matched book as unchanged while its cid stays the same. getItemViewType and
 * onCreateViewHolder share the codes 0 for books and 1 for the loader, and both kinds are held in
 * PublicationAdapter.PublicationViewHolder. On each book bind, the view's display flags are set,
 * it receives a RoundedBitmapTransform item built from the constructor's page size, subscription,
 * helper and service, and the listener then hears onItemBound with the adapter's item count.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.extensions.getInflater
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import io.reactivex.disposables.CompositeDisposable

/**
 * Adapter showing book thumbnails and a loading cell.
 */
open class BookItemsAdapter(private val pageSize: Point,
                            private val fillHeight: Boolean,
                            private val listener: BookItemListener,
                            private val subscription: CompositeDisposable,
                            private val openBookHelper: OpenBookHelper,
                            private val accessProvider: BookService?) :
    ListAdapter<HubItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Decides which rows move, change or stay the same when a new list is submitted to the
         * adapter.
         */
        private val DIFF_CALLBACK : DiffUtil.ItemCallback<HubItem> = object : DiffUtil.ItemCallback<HubItem>() {
            override fun areItemsTheSame(oldItem: HubItem, newItem: HubItem): Boolean {
                // Items of different classes are never the same row, so a book replaced by the
                // loader is handled as one removal plus one insertion.
                if (oldItem::class != newItem::class) {
                    return false
                }

                return if (oldItem is HubItem.SingleBook && newItem is HubItem.SingleBook) {
                    oldItem.book == newItem.book
                } else {
                    // Two non-book items of the same class, such as two Loader entries, count as
                    // the same row.
                    true
                }
            }

            // Called only for pairs that areItemsTheSame accepted, so a book whose cid is
            // unchanged is not rebound, whatever else about it changed.
            override fun areContentsTheSame(oldItem: HubItem, newItem: HubItem): Boolean {
                if (oldItem is HubItem.SingleBook && newItem is HubItem.SingleBook) {
                    return oldItem.book.cid == newItem.book.cid
                }

                return true
            }
        }
    }

    /**
     * Listener that will receive updates from adapter.
     */
    interface BookItemListener {

        /**
         * This event will be fired when user click on single book item view.
         */
        fun onBookClicked(book: Book)

        /**
         * This event will be fired after a book item view has been bound.
         * @param position Current item position in adapter list.
         * @param overallItemsCount Overall items count of the adapter.
         */
        fun onItemBound(position: Int, overallItemsCount: Int)
    }

    /**
     * The loading cell wraps its width and fills the parent's height, and these params replace
     * whatever the inflated layout set.
     */
    private fun createLoaderView(parent: ViewGroup) = parent.getInflater().inflate(LayoutRes.prLoadingCell, parent, false).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Builds the item handed to a ThumbnailView on bind, passing an empty base URL and the
     * constructor's pageSize as width and height.
     */
    private fun createBookItem(book: Book) = object : RoundedBitmapTransform(
        book,
        subscription,
        "",
        pageSize.x,
        pageSize.y

    ) {
        // Hands the adapter's book service, which may be null, and its open-book helper to the
        // item.
        override val contentSource: BookService? = this@BookItemsAdapter.accessProvider
        override val actionHandler: OpenBookHelper = this@BookItemsAdapter.openBookHelper

        override fun bindView(context: Context, view: View, animate: Boolean) {
            listener.onBookClicked(book)
        }
    }

    private fun createThumbnailView(context: Context): View = ThumbnailView(
        context, null
    ).apply {
        // Width always wraps its content; height fills the parent only when fillHeight is set.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            if(fillHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // 0 is a book item, 1 is the loading cell
    private fun itemViewTypeOf(item: HubItem): Int = when (item) {
        is HubItem.SingleBook -> 0
        is HubItem.Loader -> 1
        else -> throw IllegalStateException("$item not supported as view type for this adapter.")
    }

    /**
     * Clears the image of a recycled book thumbnail so a reused view does not keep the previous
     * book's picture; loader views are passed over.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when(holder.itemView) {
            is ThumbnailView -> (holder.itemView as ThumbnailView).resetImage()
        }
    }

    /**
     * The codes must match itemViewTypeOf: 0 builds a thumbnail, 1 builds a loading cell, and any
     * other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicationAdapter.PublicationViewHolder = when(viewType) {
        0 -> PublicationAdapter.PublicationViewHolder(createThumbnailView(parent.context))
        1 -> PublicationAdapter.PublicationViewHolder(createLoaderView(parent))
        else -> throw IllegalStateException("Not supported view type = $viewType.")
    }

    override fun getItemViewType(position: Int) = itemViewTypeOf(getItem(position))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only book rows are bound, because the loading cell needs no data.
        if (itemViewTypeOf(getItem(position)) == 0) {
            // The cast holds because type 0 is returned only for SingleBook items.
            val bookItem = getItem(position) as HubItem.SingleBook
            // The display flags are set on every bind because RecyclerView may hand back a view
            // last used at another position.
            with(holder.itemView as ThumbnailView) {
                showTitle = true
                showDate = false
                showAuthor = true
                fakeThumbnailBackground = DrawableIds.fakeThumbnailBackground
                fakeThumbnailName = true
                fakeThumbnailAuthor = true
                thumbnailFitXy = true
                this.bind(createBookItem(bookItem.book))
            }

            // Reported after each book is bound, with itemCount including any loader row; for
            // example, binding the last of ten books followed by a loader reports (9, 11).
            listener.onItemBound(position, itemCount)
        }
    }
}
