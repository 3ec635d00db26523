/*
 * Calendar-aware variant of the newspaper filter adapter. It styles each thumbnail view it creates
 * and builds a MoreView sized to the page for view type 0x11. It binds HubItemView.Calendar items
 * itself instead of passing them to the base binding. Thumbnail bitmaps are built with the current
 * compact flag. Clicks on calendar items go to whichever clickListener is set when the click
 * happens.
 */
package com.evsanor.pressreader.android.hub.adapter

import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.home.thumbnail.view.MoreView
import com.evsanor.pressreader.android.publications.adapter.NewspaperFilterAdapter
import com.evsanor.pressreader.android.publications.adapter.PublicationAdapter
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.thumbnails.R
import com.evsanor.pressreader.android.transform.ScaledBitmapTransform
import com.evsanor.pressreader.android.v2.thumbnail.view.DownloadProgressView
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView

/**
 * compact is mutable and is read only in createNewspaperThumbnail, so a change affects thumbnails
 * created afterwards, not ones already built.
 */
open class HubCalendarAdapter(
    baseUrl: String,
    pageSize: Point,
    subscription: io.reactivex.disposables.CompositeDisposable,
    var compact: Boolean,
    mode: NewspaperFilter.Mode
) : NewspaperFilterAdapter(baseUrl, pageSize, true, subscription, mode) {

    /**
     * Read at click time, so it may be set or replaced after items are bound; while it is null,
     * calendar clicks do nothing.
     */
    var clickListener: ItemClickListener? = null

    override fun createThumbnailView(parent: ViewGroup): ThumbnailView {
        val view = super.createThumbnailView(parent)
        view.showControlPanel = view.resources.getBoolean(R.bool.thumbnail_show_control_panel)
        val context = view.context
        // View elevation exists only from API 21, so on older devices the card stays flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById<View>(R.id.thumbnail_card).elevation = DisplayUtils.dpToPx(4).toFloat()
        }
        // Resolves the title colour from the current theme; if the attribute is unset, getColor
        // falls back to opaque white. The TypedArray is recycled once the colour has been read.
        context.obtainStyledAttributes(intArrayOf(com.evsanor.pressreader.android.R.attr.feedCardTitleTextColor)).apply {
            val textColor = getColor(0, 0xFFFFFFFF.toInt())
            view.findViewById<TextView>(R.id.thumbnail_title).setTextColor(textColor)
            recycle()
        }
        view.findViewById<TextView>(R.id.thumbnail_subtitle).setTextColor(view.resources.getColor(R.color.thumbnail_subtitle_text))
        view.findViewById<DownloadProgressView>(R.id.download_progress).buttonColor = R.color.download_button
        return view
    }

    override fun createView(parent: ViewGroup, viewType: Int): View {
        // View type 0x11 gets a MoreView whose inner more_thumbnail is sized to pageSize, so it
        // lines up with the publication thumbnails; every other type is created by the base
        // adapter.
        return if (viewType == 0x11) {
            val context = parent.context
            val moreThumbnail = MoreView(context, null)
            val thumb = moreThumbnail.findViewById<View>(R.id.more_thumbnail)
            thumb.layoutParams.apply {
                width = pageSize.x
                height = pageSize.y
            }
            moreThumbnail
        } else
            super.createView(parent, viewType)
    }

    override fun onBindViewHolder(holder: PublicationAdapter.PublicationViewHolder, position: Int) {
        // Calendar items skip the base binding. They are drawn at half opacity while no network
        // connection is reported, and they forward clicks to clickListener.
        if (getItem(position) is HubItemView.Calendar) {
            holder.itemView.apply {
                alpha = if (NetworkMonitor.isNetworkConnected()) 1f else 0.5f
                setOnClickListener { clickListener?.onItemClick(it) }
            }
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * The bitmap transform gets the same pageSize dimensions as the views, plus showDate and the
     * adapter's current compact value.
     */
    override fun createNewspaperThumbnail(newspaper: Publication): ScaledBitmapTransform {
        return ScaledBitmapTransform(
            newspaper,
            subscription,
            baseUrl,
            pageSize.x,
            pageSize.y,
            showDate,
            compact
        )
    }

    interface ItemClickListener {
        fun onItemClick(view: View)
    }

}
