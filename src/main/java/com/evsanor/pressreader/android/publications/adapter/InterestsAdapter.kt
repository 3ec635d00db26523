/*
 * Shows interests as fixed-width cells. Each Interest is wrapped in a CellInfo, and the list goes
 * to ListAdapterBase with a DiffUtil callback. submitInterests is the entry point: it stores a
 * retry callback and submits the converted list. Cells are built with the current cellWidth and an
 * optional right margin, filled by the injected InterestCellBinder on bind, and reset when
 * recycled.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.publications.view.InterestCellBinder
import com.evsanor.pressreader.android.publications.view.SearchResultsInterestCell
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.view.ListAdapterBase

class InterestsAdapter(
        private val cellBinder: InterestCellBinder,
        private var showMargins: Boolean
) : ListAdapterBase<InterestsAdapter.CellInfo, InterestsAdapter.InterestViewHolder>(DIFF_CALLBACK) {

    private var tryAgainCallback: (() -> Unit)? = null
    /**
     * Read only in createCell, so a change affects cells created afterwards, not ones already on
     * screen.
     */
    var cellWidth = DisplayUtils.dpToPx(150)

    companion object {
        private const val INTEREST_VIEW_TYPE = 1

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CellInfo>() {
            // Non-interest cells always count as unchanged. Interest cells compare only by name,
            // so a change in any other Interest field does not rebind the cell.
            override fun areContentsTheSame(oldCellInfo: CellInfo, newCellInfo: CellInfo): Boolean {
                return if (oldCellInfo !is CellInfo.InterestCellInfo || newCellInfo !is CellInfo.InterestCellInfo) {
                    true
                } else {
                    oldCellInfo.interest.name == newCellInfo.interest.name
                }
            }

            override fun areItemsTheSame(oldCellInfo: CellInfo, newCellInfo: CellInfo): Boolean {
                // Items match when their types match and, for two interest cells, when their ids
                // match too.
                var result = oldCellInfo.type == newCellInfo.type

                if (result) {
                    if (oldCellInfo is CellInfo.InterestCellInfo && newCellInfo is CellInfo.InterestCellInfo) {
                        result = result && (oldCellInfo.interest.id == newCellInfo.interest.id)
                    }
                }

                return result
            }
        }

        // Public view of INTEREST_VIEW_TYPE; InterestCellInfo passes it as its type, which
        // getItemViewType then returns.
        val interestViewType: Int
            get() {
                return INTEREST_VIEW_TYPE
            }
    }

    /**
     * Produces one InterestCellInfo per interest, in the same order; an empty list gives an empty
     * list.
     */
    private fun toCellInfos(interests: List<Interest>, withLoading: Boolean, withError: Boolean): List<CellInfo> {
        return ArrayList<CellInfo>().apply {
            interests.forEach {
                add(CellInfo.InterestCellInfo(it))
            }
        }
    }

    /**
     * viewType is not consulted, since interest cells are the only kind CellInfo has.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = InterestViewHolder(createCell(parent))

    private fun createCell(group: ViewGroup): SearchResultsInterestCell {
        val res = group.context.resources
        val publicationCell = SearchResultsInterestCell(group.context)
        // Width is taken from cellWidth at creation time; height wraps the content.
        val params = RecyclerView.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (showMargins) {
            // When showMargins is set, only the right margin gets item_spacing.
            params.setMargins(0, 0, res.getDimensionPixelOffset(R.dimen.item_spacing), 0)
        }
        publicationCell.layoutParams = params
        publicationCell.elevation = DisplayUtils.dpToPx(32).toFloat()
        return publicationCell
    }

    override fun onBindViewHolder(holder: InterestViewHolder, position: Int) {
        val cellInfo = getItem(position)
        // Only interest cells are bound. The cast holds because createCell builds every holder's
        // view as a SearchResultsInterestCell.
        if (cellInfo is CellInfo.InterestCellInfo) {
            val cellView = holder.itemView as SearchResultsInterestCell
            bindCell(cellView, cellInfo)
        }
    }

    private fun bindCell(cell: SearchResultsInterestCell, cellInfo: CellInfo.InterestCellInfo) {
        cellBinder.bind(cell, cellInfo.interest)
    }

    override fun onViewRecycled(holder: InterestViewHolder) {
        super.onViewRecycled(holder)
        val cell = holder.itemView
        // Resets the cell before reuse so state from its previous interest does not carry over;
        // other view kinds are left as they are.
        when (cell) {
            is SearchResultsInterestCell -> {
                cell.reset()
            }
            else -> Unit
        }
    }

    fun submitInterests(interests: List<Interest>, withLoading: Boolean, withError: Boolean, tryAgainCallback: () -> Unit) {
        this.tryAgainCallback = tryAgainCallback

        submitList(toCellInfos(interests, withLoading, withError))
    }

    /**
     * Each subtype fixes its view type through the constructor; getItemViewType and
     * areItemsTheSame read it.
     */
    sealed class CellInfo(val type: Int) {
        class InterestCellInfo(val interest: Interest) : CellInfo(interestViewType)
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    class InterestViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
