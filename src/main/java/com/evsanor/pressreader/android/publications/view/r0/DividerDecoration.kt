/*
 * Draws a horizontal divider in a given color and thickness under each RecyclerView item. The
 * thickness is given in dp and converted to pixels once. getItemOffsets reserves that many pixels
 * below each item, and onDraw fills that gap with a line.
 */
package com.evsanor.pressreader.android.publications.view.r0

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration(
    private val context: Context,
    private val color: Int,
    width: Float
) : RecyclerView.ItemDecoration() {

    private var paint: Paint? = null

    init {
        paint = Paint().apply {
            color = this@DividerDecoration.color
            // Converts dp to pixels; for example, 1dp on a density-2 screen gives 2px.
            val strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, context.resources.displayMetrics
            )
            setStrokeWidth(strokeWidth)
        }

    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val params = view.layoutParams as RecyclerView.LayoutParams
        // Positions at or beyond the current item count get no gap.
        if (params.viewLayoutPosition < state.itemCount) {
            // The indexed set calls Rect.set(0, 0, 0, x), so only the bottom gets the stroke
            // width, with fractional pixels truncated.
            outRect[0, 0, 0] = paint?.strokeWidth?.toInt() ?: 0
        } else {
            outRect.setEmpty()
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val p = paint ?: return

        // The stroke is centred on the line, so drawing half its width below the item fills the
        // reserved gap; a 2px stroke at bottom+1 covers bottom to bottom+2.
        val yOffset = p.strokeWidth / 2
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val params = view.layoutParams as RecyclerView.LayoutParams
            if (params.viewLayoutPosition < state.itemCount) {
                c.drawLine(
                    view.left.toFloat(),
                    view.bottom + yOffset, view.right.toFloat(), view.bottom + yOffset,
                    p
                )
            }
        }
    }
}
