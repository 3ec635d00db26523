/*
 * Gives issue pages horizontal and vertical offsets. Pages that form a spread touch each other,
 * while other pages are separated by spacing, and extra margin is added at both ends of the row.
 * At construction it scans the page list once for paired positions and stores the item count.
 * getItemOffsets applies both of these, choosing the leading edge by rtl.
 */
package com.evsanor.pressreader.android.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.reading.nativeflow.model.IssuePage

class EdgeSpacingDecoration(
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
                // This is the same pairing rule as the page scan for insets: an odd page number
                // directly following its predecessor's, so pages 2 and 3 form a pair.
                if (previousPageNumber == item.pageNumber - 1 && item.pageNumber % 2 == 1)
                    pairedPositions.add(index)
                previousPageNumber = item.pageNumber

                index++
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val itemPadding = if (position > 0 && pairedPositions.contains(position)) 0 else spacing

        if (rtl) outRect.right = itemPadding else outRect.left = itemPadding
        if (position == 0) {
            // With spacing 20, the first item gets a leading gap of 10 and paired items get 0.
            // Other items get 20, and the last item also gets a trailing gap of 20. Every item
            // gets 10 at the top and bottom.
            if (rtl) outRect.right = spacing / 2 else outRect.left = spacing / 2
        } else if (position == itemCount - 1) {
            if (rtl) outRect.left = spacing else outRect.right = spacing
        }
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2
    }
}
