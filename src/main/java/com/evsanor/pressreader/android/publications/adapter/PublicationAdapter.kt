/*
 * Shows a list of hub items as cover thumbnails or a loading cell, building a cover transform for
 * each item when it is bound. getItemViewType reports each item's own type, createView turns that
 * type into a view, and onBindViewHolder picks a transform by the item's class and binds it to the
 * ThumbnailView. All transforms share the adapter's subscription and page size. The showDate and
 * showDownload flags are read only when a newspaper transform is built. Subclasses change
 * behaviour by overriding the open factory methods.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.download.ui.DefaultBitmapCover
import com.evsanor.pressreader.android.download.ui.DocumentCover
import com.evsanor.pressreader.android.extensions.getInflater
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import com.evsanor.pressreader.android.v2.thumbnail.view.applyNewspaperSettings
import com.evsanor.pressreader.android.view.ListAdapterBase

/**
 * library and dataSource default to null and are used only by book covers, which hand them to
 * their transform.
 */
abstract class PublicationAdapter(
    val baseUrl: String,
    val pageSize: Point,
    val matchParentHeight: Boolean,
    val subscription: io.reactivex.disposables.CompositeDisposable,
    val mode: NewspaperFilter.Mode,
    val library: OpenBookHelper? = null,
    val dataSource: BookService? = null
) : ListAdapterBase<HubItemView<*>, PublicationAdapter.PublicationViewHolder>(DIFF_CALLBACK) {

    /**
     * Read each time a newspaper transform is built, so a change reaches only rows bound
     * afterwards; nothing here asks the list to redraw.
     */
    var showDate = false
    var showDownload = false

    open class PublicationViewHolder(view: View) : RecyclerView.ViewHolder(view)

    open fun createThumbnailView(parent: ViewGroup): ThumbnailView {
        return ThumbnailView(parent.context, null).apply {
            layoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, if (matchParentHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    // View types are the values of HubItemView.type
    open fun createView(parent: ViewGroup, viewType: Int): View =
        when (viewType) {
            // Each of these item types gets the same kind of ThumbnailView; onBindViewHolder later
            // tells them apart by the item's class, not by the type.
            4,
            21,
            22,
            23,
            26 -> createThumbnailView(parent)
            // Any type not listed, including one a subclass leaves unhandled, ends in an
            // IllegalArgumentException when the holder is created.
            16 -> createLoadingView(parent)
            else -> throw IllegalArgumentException("PublicationAdapter.createView invalid viewType $viewType")
        }

    protected open fun createNewspaperThumbnail(newspaper: Publication): RoundedBitmapTransform =
        RoundedBitmapTransform(
            newspaper,
            subscription,
            baseUrl,
            pageSize.x,
            pageSize.y,
            showDate,
            false,
            showDownload,
            mode
        )

    /**
     * The download URL is read from ServiceConfig on every call, falling back to an empty string
     * while it holds no value.
     */
    private fun createDocumentThumbnail(document: Document, position: Int) =
        DocumentCover(subscription, ServiceConfig.getInstance().value?.downloadUrl ?: "", pageSize.x, pageSize.y, document, position)

    /**
     * Book covers use an empty base URL and an anonymous transform whose contentSource and
     * actionHandler come from this adapter's dataSource and library, either of which may be null.
     */
    private fun createBookThumbnail(book: Book) =
        object : RoundedBitmapTransform(book, subscription, "", pageSize.x, pageSize.y) {

            override val contentSource: BookService? = dataSource

            override val actionHandler: OpenBookHelper? = library

            // Ignores the view and flag, puts the book into a bundle and opens the matching
            // controller through the theme holder, using the router found from the given context.
            override fun bindView(context: Context, view: View, flag: Boolean) {
                Bundle().apply {
                    putSerializable("BookDetailsViewController.Book", book)
                }.let {
                    AppContainer.peekInstance().themeHolder.openControllerWithBundle(
                        ScreenNavigator.findRouter(context),
                        it
                    )
                }
            }
        }

    open fun createLoadingView(parent: ViewGroup): View {
        return parent.getInflater().inflate(LayoutRes.pr_loading_cell, parent, false)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicationViewHolder =
        PublicationViewHolder(createView(parent, viewType))

    /**
     * Clears the cover of recycled thumbnails so a reused view does not show the previous item's
     * image.
     */
    override fun onViewRecycled(holder: PublicationViewHolder) {
        super.onViewRecycled(holder)
        if (holder.itemView is ThumbnailView) {
            (holder.itemView as ThumbnailView).resetImage()
        }
    }

    /**
     * Every branch casts itemView to ThumbnailView, which holds only because createView gives
     * these item types a thumbnail; item classes with no branch here are left as created.
     */
    override fun onBindViewHolder(holder: PublicationViewHolder, position: Int) {
        when (getItem(position)) {
            is HubItemView.Publication -> {
                (holder.itemView as ThumbnailView).apply {
                    // Newspaper and featured-newspaper rows assume their first entry is a
                    // HubItem.Newspaper; any other entry throws a ClassCastException.
                    applyNewspaperSettings(getItem(position).firstItem() as HubItem.Newspaper)
                    bind(createNewspaperThumbnail((getItem(position).firstItem() as HubItem.Newspaper).newspaper))
                }
            }
            is HubItemView.FeaturedContentDocument -> {
                (holder.itemView as ThumbnailView).apply {
                    // Featured documents show title, date and download, and the transform also
                    // gets the row position along with the document data.
                    showTitle = true
                    showDate = true
                    showDownload = true
                    bind(
                        createDocumentThumbnail(
                            (getItem(position) as HubItemView.FeaturedContentDocument).firstItem().document.data,
                            position
                        )
                    )
                }
            }
            is HubItemView.FeaturedContentPlaceholder -> {
                (holder.itemView as ThumbnailView).apply {
                    showTitle = true
                    showDate = true
                    showDownload = false
                    bind(DefaultBitmapCover(subscription, baseUrl, pageSize.x, pageSize.y))
                }
            }
            is HubItemView.FeaturedContentNewspaper -> {
                (holder.itemView as ThumbnailView).apply {
                    applyNewspaperSettings(getItem(position).firstItem() as HubItem.Newspaper)
                    bind(createNewspaperThumbnail((getItem(position).firstItem() as HubItem.Newspaper).newspaper))
                }
            }
            is HubItemView.Book -> {
                (holder.itemView as ThumbnailView).apply {
                    // Books show title and author without the date, and set the fake-thumbnail
                    // background, its flags and thumbnailFitXy before the transform is bound.
                    showTitle = true
                    showDate = false
                    showAuthor = true
                    fakeThumbnailBackground = DrawableIds.fake_thumbnail_background
                    fakeThumbnailName = true
                    fakeThumbnailAuthor = true
                    thumbnailFitXy = true
                    bind(
                        createBookThumbnail((getItem(position) as HubItemView.Book).firstItem().book)
                    )
                }
            }
        }
    }

    override fun getItemViewType(position: Int) = getItem(position).type

    companion object {
        /**
         * Two rows count as the same item when equalsByIds matches and are redrawn only when full
         * equality fails, so an item that keeps its ids but changes content is updated in place
         * rather than removed and reinserted.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<HubItemView<*>>() {

            override fun areContentsTheSame(oldItem: HubItemView<*>, newItem: HubItemView<*>): Boolean =
                oldItem == newItem

            override fun areItemsTheSame(oldItem: HubItemView<*>, newItem: HubItemView<*>): Boolean =
                oldItem.equalsByIds(newItem)
        }
    }
}
