/*
 * Gives all non-guideline children of a ConstraintLayout one height equal to its tallest vertical
 * chain. onMeasure first measures the children at wrap-content. It then takes, for each child, its
 * height plus the heights of the views it is placed below through topToBottom. Finally it sets
 * every child's height to 0 (match constraints) and measures again with that maximum as an exact
 * height.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

class HomeFlowArticleConstraintLayout : ConstraintLayout {
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Searches direct children only; returns null when no child has that id.
     */
    private fun findChildViewById(id: Int) = (0 until childCount).map { getChildAt(it) }.find { it.id == id }

    private fun maxChildHeight(): Int {
        var maxChildHeight = 0
        (0 until childCount).map { getChildAt(it) }.filterNot { it is Guideline }.forEach {
            var childHeight = it.measuredHeight
            var layoutParams = it.layoutParams as LayoutParams
            // Add up the heights of the chain of views this child is placed below
            while (layoutParams.topToBottom != -1) {
                findChildViewById(layoutParams.topToBottom)?.let { childView ->
                    childHeight += childView.measuredHeight
                    layoutParams = childView.layoutParams as LayoutParams
                } ?: break
            }
            maxChildHeight = maxOf(maxChildHeight, childHeight)
        }
        return maxChildHeight
    }

    private fun setChildrenHeightZero() {
        (0 until childCount).map { getChildAt(it) }.filterNot { it is Guideline }.forEach {
            // A height of 0 makes each child stretch to its constraints inside the exact height.
            it.layoutParams.height = 0
        }
    }

    private fun setChildrenWrapContent() {
        (0 until childCount).map { getChildAt(it) }.filterNot { it is Guideline }.forEach {
            it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Resetting to WRAP_CONTENT is needed because the previous onMeasure left heights at 0,
        // which would measure children by constraints rather than content.
        setChildrenWrapContent()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val maxHeight = maxChildHeight()
        setChildrenHeightZero()
        // The final height is the chain maximum with EXACTLY, whatever height the parent's spec
        // asked for.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
        )
    }
}
