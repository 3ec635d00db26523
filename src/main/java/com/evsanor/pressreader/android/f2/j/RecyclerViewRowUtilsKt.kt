package com.evsanor.pressreader.android.f2.j

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Collects up to offset attached children, starting at adapter position childrenStartPosition,
 * into rows of views that share the same top. With start 12, first child at 10, offset 4 and eight
 * children, this takes child indices 2 to 5.
 */
fun RecyclerView.groupRowsByTop(childrenStartPosition: Int, offset: Int): Array<Array<View>> {
    val firstVisibleChildPosition =
        childrenStartPosition - this.getChildAdapterPosition(this.getChildAt(0))
    val childrenCount = Math.max(
        Math.min(this.childCount, offset + firstVisibleChildPosition) - firstVisibleChildPosition,
        0
    )

    return (0 until childrenCount).asSequence()
        .map {
            getChildAt(it + firstVisibleChildPosition)
        }
        .constrainOnce()
        .groupBy {
            it.top
        }
        .map { (_, rows) ->
            rows.toTypedArray()
        }
        .toTypedArray()
}
