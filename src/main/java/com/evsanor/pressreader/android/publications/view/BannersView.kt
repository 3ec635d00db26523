/*
 * Shows banners in a horizontal scrolling row. The constructor sets the layout, padding and item
 * decoration once, and setBanners builds a fresh BannersAdapter on each call. A click in the
 * adapter is passed on to whichever BannerClickListener is set on the view when the click happens,
 * so the listener can be set before or after setBanners.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.publications.adapter.BannersAdapter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.view.decoration.LeftMarginDecoration

class BannersView(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    interface BannerClickListener {
        fun onBannerClick()
    }

    var listener: BannerClickListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
            .apply { orientation = LinearLayoutManager.HORIZONTAL }

        val leftPadding = resources.getDimensionPixelOffset(DimenRes.hubRowSidePadding)
        val leftMargin = resources.getDimensionPixelOffset(DimenRes.bannerSpacing)
        val verticalPadding = resources.getDimensionPixelOffset(DimenRes.bannerVerticalPadding)

        setPadding(leftPadding, verticalPadding, leftPadding, verticalPadding)
        // Lets items draw into the padding, so the first and last banners start inset but scroll
        // under the edges instead of being clipped there.
        clipToPadding = false

        addItemDecoration(LeftMarginDecoration(leftMargin))
    }

    /**
     * Replaces the whole adapter on every call; the previous adapter and its listener object are
     * dropped.
     */
    fun setBanners(banners: List<HubItem>) {
        adapter = BannersAdapter(banners).apply {
            listener = (
                object : BannersAdapter.BannerClickListener {
                    override fun onClick() {
                        // The view's listener is read when the click happens, not when the adapter
                        // is built; while it is null the click does nothing.
                        this@BannersView.listener?.onBannerClick()
                    }
                }
            )
        }
    }
}
