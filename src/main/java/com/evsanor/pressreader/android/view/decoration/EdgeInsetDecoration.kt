/*
 * Sets the horizontal offsets of issue pages so that pages forming a spread sit flush against each
 * other while other pages are separated by spacing. The init block scans the page list once and
 * records the positions that pair with their predecessor. getItemOffsets then reads that set and
 * the item count. The rtl flag decides whether the leading edge is right or left, and top and
 * bottom are always zero.
 */
package com.evsanor.pressreader.android.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.reading.nativeflow.model.IssuePage

class EdgeInsetDecoration(
        private val rtl: Boolean,
        private val spacing: Int,
        items: List<IssuePage>?
) : RecyclerView.ItemDecoration() {

    private var itemCount: Int = 0
    private var pairedPositions = mutableSetOf<Int>()

    init {
        if (!items.isNullOrEmpty()) {
            itemCount = items.size
            pairedPositions = mutableSetOf()
            var previousPageNumber = -1
            var index = 0
            for (item in items) {
                // A position pairs when its page number is odd and exactly one more than the
                // previous item's, so pages 1,2,3,4,5 pair indexes 2 and 4.
                if (previousPageNumber == item.pageNumber - 1 && item.pageNumber % 2 == 1)
                    pairedPositions.add(index)
                previousPageNumber = item.pageNumber

                index++
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Paired pages get no leading gap and all others get the full spacing. With a null or
        // empty list nothing is paired and itemCount stays 0.
        val itemPadding = if (position > 0 && pairedPositions.contains(position)) 0 else spacing

        if (rtl) outRect.right = itemPadding else outRect.left = itemPadding
        // The first item's leading edge and the last item's trailing edge are cleared so the row
        // starts and ends flush with the list.
        if (position == 0) {
            if (rtl) outRect.right = 0 else outRect.left = 0
        } else if (position == itemCount - 1) {
            if (rtl) outRect.left = 0 else outRect.right = 0
        }
        outRect.top = 0
        outRect.bottom = 0
    }
}
