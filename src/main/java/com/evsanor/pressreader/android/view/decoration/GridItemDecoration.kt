/*
 * Supplies item offsets for a flow list whose items can be arranged in columns. Views tagged to
 * skip horizontal insets get zero left and right offsets and no further handling. Views with a
 * side-padding tag have their own padding set from that tag. For the rest, when there is more than
 * one column, the decoration finds the first adapter item whose view type is in a fixed set. Items
 * at or after that index get column-based insets, with columns counted from that index: the outer
 * columns get the side padding on their outer edge, and every item gets half the gap between
 * neighbours plus a bottom gap.
 */
package com.evsanor.pressreader.android.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder

class GridItemDecoration(private var columns: Int) : RecyclerView.ItemDecoration() {

    companion object {
        /**
         * This value is computed from 16 once, when the companion object is first used, and is
         * shared by every instance.
         */
        private val SPACING = DisplayUtils.dpToPx(16)
    }

    private var addBottomSpace = false

    private fun applyGridInsets(rect: Rect,
                                view: View,
                                position: Int,
                                firstNonGridIndex: Int) {
        val context = view.context
        val itemSidePadding = context.resources.getDimensionPixelOffset(DimenIds.gridItemSidePadding)
        val itemPadding = context.resources.getDimensionPixelOffset(DimenIds.gridItemSpacing)
        // Columns are counted from firstNonGridIndex. With 3 columns and firstNonGridIndex 2,
        // position 7 gives 5 % 3 = 2, which is the last column.
        val firstColumn = (position - firstNonGridIndex) % columns == 0
        val lastColumn = (position - firstNonGridIndex) % columns == columns - 1

        // Positions before firstNonGridIndex leave the rect as it was passed in.
        if (position > firstNonGridIndex - 1) {
            when {
                // Inner edges get half the gap so that two neighbours add up to one full gap.
                // Because firstColumn is checked first, it wins if both flags are true.
                firstColumn -> {
                    rect.left = itemSidePadding
                    rect.right = itemPadding / 2
                }
                lastColumn -> {
                    rect.left = itemPadding / 2
                    rect.right = itemSidePadding
                }
                else -> {
                    rect.right = itemPadding / 2
                    rect.left = itemPadding / 2
                }
            }

            rect.bottom = itemPadding
        }
    }

    /**
     * This scans the adapter from the start on every getItemOffsets call, so its cost grows with
     * the item count. When no type matches it returns itemCount, and then no position receives
     * grid insets.
     */
    private fun findFirstNonGridIndex(adapter: RecyclerView.Adapter<FlowItemHolder<*>>): Int {
        val count = adapter.itemCount
        if (count > 0) {
            for (i in 0 until count) {
                when(adapter.getItemViewType(i)) {
                    2,
                    101,
                    102,
                    103,
                    104,
                    105,
                    106 -> return i
                }
            }
        }
        return adapter.itemCount
    }

    override fun getItemOffsets(outRect: Rect,
                                view: View,
                                parent: RecyclerView,
                                state: RecyclerView.State) {

        // Returning here skips both the bottom space and the grid insets for this view.
        if (view.getTag(StringIds.noHorizontalInsetTag) != null) {
            outRect.left = 0
            outRect.right = 0
            return
        } else if (view.getTag(StringIds.sidePaddingTag) != null) {
            // The tag must hold a Boolean. When it is true, left is SPACING and right is
            // SPACING/2, and when it is false the two are swapped. This changes the view's
            // padding, not the outRect.
            val rtl = view.getTag(StringIds.sidePaddingTag) as Boolean
            val left = if (!rtl) SPACING/2 else SPACING
            val right = if (rtl) SPACING/2 else SPACING
            view.setPadding(left, SPACING, right, SPACING)
        }

        val position = parent.getChildLayoutPosition(view)
        val adapter = parent.adapter


        if (addBottomSpace && adapter != null && position == adapter.itemCount - 1) {
            outRect.bottom = SPACING * 3
        }

        val firstNonGridIndex = findFirstNonGridIndex(adapter as RecyclerView.Adapter<FlowItemHolder<*>>)
        if (columns > 1) {
            applyGridInsets(outRect, view, position, firstNonGridIndex)
        }
    }
}
