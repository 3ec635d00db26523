/*
 * Draws a divider drawable below each visible child of a RecyclerView except the last one, inset
 * on both sides by a dimension resource plus the list's own padding. The drawable is loaded once
 * at construction and reused for every child, with its bounds reset before each draw.
 */
package com.evsanor.pressreader.android.view.decoration

import android.content.Context
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.DimenIds

class DividerDecoration(
        context: Context,
        dividerRes: Int
) : RecyclerView.ItemDecoration() {

    /**
     * The result is force-unwrapped, so a resource id that yields no drawable throws here at
     * construction rather than later while drawing.
     */
    private val divider = ContextCompat.getDrawable(context, dividerRes)!!

    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val dividerLeft = parent.context.resources.getDimensionPixelOffset(DimenIds.dividerHorizontalInset) + parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight - parent.context.resources.getDimensionPixelOffset(DimenIds.dividerHorizontalInset)

        val childCount = parent.childCount

        if (childCount > 0) {
            // The range ends at childCount - 2, so nothing is drawn after the last visible child,
            // and with a single child the range is empty.
            for (i in 0 .. childCount - 2) {
                val child = parent.getChildAt(i)

                val params = child.layoutParams as RecyclerView.LayoutParams

                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height, so a bottom of 200, a margin of 8 and a height of 2
                // give bounds from 208 to 210.
                val dividerTop = child.bottom + params.bottomMargin
                val dividerBottom = dividerTop + divider.intrinsicHeight

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                divider.draw(c)
            }
        }
    }

}
