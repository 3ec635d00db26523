/*
 * Shows filter buttons in a horizontal row backed by IssueListAdapter. The constructor sets the
 * layout, side padding and item decoration. setFilters unwraps each HubItem.Filter to its
 * BannerItem and builds a new adapter with a LocalStoreLayout. Each click goes, with the filter
 * and the clicked view, to the FilterClickListener read at click time.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.localstore.IssueListAdapter
import com.evsanor.pressreader.android.localstore.LocalStoreLayout
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.view.decoration.LeftMarginDecoration

class FilterButtonsView(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    interface FilterClickListener {
        fun onFilterClick( filter: BannerItem, view: View)
    }

    var listener: FilterClickListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
            .apply { orientation = LinearLayoutManager.HORIZONTAL }

        val leftPadding = resources.getDimensionPixelOffset(DimenRes.hubRowSidePadding)
        val itemLeftMargin = resources.getDimensionPixelOffset(DimenRes.filterButtonSpacing)

        setPadding(leftPadding, 0, leftPadding, 0)
        // Lets buttons scroll under the side padding instead of being clipped at its edge.
        clipToPadding = false

        addItemDecoration(LeftMarginDecoration(itemLeftMargin))
    }

    fun setFilters(filters: List<HubItem.Filter>) {
        val ctx = context

        // Builds a new adapter on each call; map keeps the filters in their given order.
        adapter = IssueListAdapter(
            ctx,
            filters.map { it.filter },
            LocalStoreLayout(ctx, true)
        ).apply {
            // Passes the filter and the clicked view on unchanged; with no listener set the click
            // is dropped.
            setClickListener { filter, view ->
                this@FilterButtonsView.listener?.onFilterClick(filter, view)
            }
        }
    }
}
