/*
 * List-style variant of PublicationAdapter: each thumbnail view is a PublicationListItemView, and
 * publication items are bound directly with a fixed 80 dp square cover while other item kinds use
 * the base binding. The base adapter always receives false for matching parent height.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.graphics.Point
import android.view.ViewGroup
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.download.ui.FullBitmapCover
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.view.PublicationListItemView
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import io.reactivex.disposables.CompositeDisposable

class PublicationListAdapter(
    baseUrl: String,
    pageSize: Point,
    subscription: CompositeDisposable,
    mode: NewspaperFilter.Mode,
    openBookHelper: OpenBookHelper?,
    bookService: BookService?,
) : PublicationAdapter(
    baseUrl, pageSize, false, subscription, mode, openBookHelper, bookService
) {

    override fun createThumbnailView(parent: ViewGroup): ThumbnailView {
        return PublicationListItemView(parent.context, null)
    }

    /**
     * Only the first newspaper of a Publication item is bound, and the item view is cast to
     * PublicationListItemView, the type createThumbnailView returns.
     */
    override fun onBindViewHolder(holder: PublicationViewHolder, position: Int) {
        val item = getItem(position) as HubItemView
        if (item is HubItemView.Publication) {
            (holder.itemView as PublicationListItemView).bind(
                createNewspaperThumbnail(
                    (item).firstItem().newspaper
                )
            )
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * Both cover dimensions are 80 dp converted to pixels, and the inherited showDate and
     * showDownload flags are passed through.
     */
    override fun createNewspaperThumbnail(newspaper: Publication): FullBitmapCover {
        return FullBitmapCover(
            newspaper,
            subscription,
            baseUrl,
            DisplayUtils.dpToPx(80),
            DisplayUtils.dpToPx(80),
            showDate,
            showDownload
        )
    }

    /**
     * Copies settings from another adapter, passing its library as the open-book helper and its
     * dataSource as the book service; matchParentHeight is not copied.
     */
    constructor(adapter: PublicationAdapter) : this(
        adapter.baseUrl,
        adapter.pageSize,
        adapter.subscription,
        adapter.mode,
        adapter.library,
        adapter.dataSource
    )
}
