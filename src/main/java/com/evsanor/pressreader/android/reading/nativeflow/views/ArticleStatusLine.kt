/*
 * Hides children tagged "unnecessary" when the line's children do not fit the width it is given.
 * Each measure pass first makes visible again the views it hid on the previous pass, then measures
 * every child at its natural size. It then walks the children from last to first and hides tagged
 * ones until the summed widths fit. Only after that does it run the normal LinearLayout
 * measurement on whatever is still visible.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.MarginLayoutParamsCompat

class ArticleStatusLine(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Views set to GONE by this class, so the next measure can restore them; views made GONE by
     * other code are never added here and stay hidden.
     */
    private val hiddenByLine = mutableSetOf<View>()

    private fun measureAllChildren(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        (0 until childCount).map { getChildAt(it) }.forEach {
            // Each child gets a WRAP_CONTENT spec bounded by this view's spec, so measuredWidth is
            // its natural width and can be compared against maxWidth before LinearLayout
            // distributes space.
            it.measure(
                getChildMeasureSpec(widthMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT),
                getChildMeasureSpec(heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    /**
     * The sum of every visible child's measured width plus its start and end margins.
     */
    private fun getTotalChildWidth(): Int {
        var totalWidth = 0
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }.forEach {
            totalWidth += it.measuredWidth +
                ((it.layoutParams as? ViewGroup.MarginLayoutParams)?.let(MarginLayoutParamsCompat::getMarginStart) ?: 0)
            totalWidth += (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let(MarginLayoutParamsCompat::getMarginEnd) ?: 0
        }
        return totalWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec size is taken whatever the spec mode is.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Restoring first lets a wider spec bring hidden children back; without it a child hidden
        // once would stay hidden after the line grows.
        hiddenByLine.forEach { it.visibility = VISIBLE }
        hiddenByLine.clear()
        measureAllChildren(widthMeasureSpec, heightMeasureSpec)
        var curMeasuredWidth = getTotalChildWidth()
        // Hide children tagged "unnecessary", starting from the end, while the line is too wide
        (childCount - 1).downTo(0).forEach {
            val view = getChildAt(it)
            // Untagged children are never hidden even if the line stays too wide; example:
            // maxWidth 300, total 360, last tagged child 40 wide with 8+8 margins leaves 304, so
            // the next tagged child to the left is hidden too.
            if (view.tag != null && view.tag == "unnecessary" && view.visibility != GONE && curMeasuredWidth > maxWidth) {
                view.visibility = GONE
                hiddenByLine.add(view)
                curMeasuredWidth -=
                    view.measuredWidth +
                        ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.let(MarginLayoutParamsCompat::getMarginStart) ?: 0) +
                        ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.let(MarginLayoutParamsCompat::getMarginEnd) ?: 0)
            }
        }
        // Re-measures with the surviving children so this view's own size reflects the hidden ones
        // being gone.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
