/*
 * A compact publications carousel for the home screen, built on PublicationsSectionView. It
 * supplies its own layout, a compact HubCalendarAdapter, spacing dimensions chosen by tablet and
 * single-title state, and a page size equal to the item size. Item clicks from the adapter and
 * clicks on the empty-state action go to the optional Listener. isSingleTitle is read when the
 * adapter is created and when tablet large spacing is computed, so it should be set before those
 * calls. Binding always uses the All mode and, when enabled, swaps the list for an empty view.
 */
package com.evsanor.pressreader.android.home.view

import android.content.Context
import android.graphics.Point
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.hub.adapter.HubCalendarAdapter
import com.evsanor.pressreader.android.publications.adapter.NewspaperFilterAdapter
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.view.PublicationsSectionView
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class PublicationsHomeView(context: Context, attrs: AttributeSet?) : PublicationsSectionView(context, attrs) {

    interface Listener {
        fun onItemClick(view: View)
        fun onEmptyViewClick(view: View)
    }

    /**
     * Optional; with no listener set, item clicks and empty-view clicks are dropped.
     */
    var listener: Listener? = null
    var isSingleTitle = false
        set(singleTitleEnabled) {
            field = singleTitleEnabled
        }

    /**
     * When false, bindWithMode leaves the visibility of the recycler and the empty view untouched.
     */
    var isEmptyViewEnabled = false

    override fun getLayoutId(): Int {
        return LayoutRes.publications_home_view
    }

    override fun createAdapter(baseUrl: String, pageSize: Point, mode: NewspaperFilter.Mode): NewspaperFilterAdapter {
        // isSingleTitle is passed in as a Boolean value at creation, so later changes to the
        // property do not reach an existing adapter.
        val adapter = HubCalendarAdapter(baseUrl, pageSize, subscription, isSingleTitle, mode)
        adapter.compact = true
        adapter.clickListener = (object : HubCalendarAdapter.ItemClickListener {
            override fun onItemClick(view: View) {
                listener?.onItemClick(view)
            }
        })
        return adapter
    }

    override fun getLargeSpacing(): Int {
        return if (com.evsanor.pressreader.android.core.config.DisplayUtils.isTablet())
            // On tablets the large spacing depends on isSingleTitle; phones use one dimension
            // either way.
            context.resources.getDimensionPixelOffset(selectTitleRes(DimenRes.publications_home_large_spacing_single_title, DimenRes.publications_home_large_spacing_multi_pub))
        else
            context.resources.getDimensionPixelOffset(DimenRes.publications_home_large_spacing)
    }

    override fun getItemSpacing(): Int {
        return context.resources.getDimensionPixelOffset(DimenRes.publications_home_item_spacing)
    }

    override fun getGridSpacing(): Int {
        return if (com.evsanor.pressreader.android.core.config.DisplayUtils.isTablet())
            context.resources.getDimensionPixelOffset(DimenRes.publications_home_grid_spacing_tablet)
        else
            context.resources.getDimensionPixelOffset(DimenRes.publications_home_grid_spacing)
    }

    override fun bindWithMode(newspapers: List<HubItemView<*>>, baseUrl: String, state: Parcelable?, mode: NewspaperFilter.Mode) {
        // The requested mode is ignored; the home carousel always binds with All
        super.bindWithMode(newspapers, baseUrl, state, NewspaperFilter.Mode.All)
        // Emptiness is judged on the incoming list. For example, an empty list hides the recycler
        // and shows the empty view with its action wired.
        val isEmpty = newspapers.isEmpty()
        if (isEmptyViewEnabled) {
            itemsRecycler.visibility = if (isEmpty) View.GONE else View.VISIBLE
            val emptyView = findViewById<View>(ViewIds.publications_carousel_empty_view)
            emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
            if (isEmpty) {
                // The action's click listener is set only for an empty list and forwards through
                // onEmptyViewClicked to the listener.
                findViewById<View>(ViewIds.publications_carousel_empty_action).setOnClickListener { onEmptyViewClicked(it) }
            }
        }
    }

    private fun onEmptyViewClicked(view: View) {
        listener?.onEmptyViewClick(view)
    }

    override fun calculatePageSize(itemWidth: Int, itemHeight: Int): Point {
        // Returns the item size unchanged; for example, a 120 by 180 item gives a 120 by 180 page.
        return Point(itemWidth, itemHeight)
    }

    private fun selectTitleRes(singleTitleRes: Int, multiPubRes: Int): Int {
        return if (isSingleTitle) singleTitleRes else multiPubRes
    }

}
