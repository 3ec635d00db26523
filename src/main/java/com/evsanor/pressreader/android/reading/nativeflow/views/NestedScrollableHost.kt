/*
 * Lets a scrollable child inside a ViewPager2 keep drags along the pager's axis while it can still
 * scroll that way. On every intercepted event it finds the nearest ViewPager2 ancestor and checks
 * that the first child can scroll along the pager's axis. On ACTION_DOWN it asks ancestors not to
 * intercept, and on ACTION_MOVE past the touch slop it decides whether to give the gesture back.
 * It never consumes events itself and only toggles requestDisallowInterceptTouchEvent.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.absoluteValue
import kotlin.math.sign

class NestedScrollableHost : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Position of the last ACTION_DOWN, the origin for drag deltas in ACTION_MOVE.
     */
    private var initialX = 0f
    private var initialY = 0f

    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    private fun canScroll(orientation: Int, delta: Float): Boolean {
        // A positive delta means the finger moved right or down, so content scrolls toward its
        // start; example: dx = +20 gives direction -1 and asks canScrollHorizontally(-1).
        val direction = -delta.sign.toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> child?.canScrollHorizontally(direction) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> child?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    private fun handleInterceptTouchEvent(ev: MotionEvent) {
        val parentViewPager = getParentViewPager() ?: return
        val orientation = parentViewPager.orientation

        // If the child cannot scroll either way along the pager axis, nothing is requested and the
        // pager handles the gesture as usual.
        if (!canScroll(orientation, -1f) && !canScroll(orientation, 1f)) {
            return
        }

        if (ev.action == MotionEvent.ACTION_DOWN) {
            initialX = ev.x
            initialY = ev.y
            // Claims the gesture before its direction is known so the pager cannot take it on the
            // first moves.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev.action == MotionEvent.ACTION_MOVE) {
            val dx = ev.x - initialX
            val dy = ev.y - initialY
            val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

            // The pager-axis delta is halved, so cross-axis movement counts double; example with a
            // horizontal pager: dx 30, dy 20 gives scaledDx 15 and scaledDy 20.
            val scaledDx = dx.absoluteValue * (if (isVpHorizontal) .5f else 1f)
            val scaledDy = dy.absoluteValue * (if (isVpHorizontal) 1f else .5f)

            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                // True when the dominant scaled movement is across the pager axis; the gesture is
                // then released to ancestors.
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // Along the pager axis the child keeps the gesture while it can scroll in the
                    // drag direction; at its edge the pager gets it and can change page.
                    if (canScroll(orientation, if (isVpHorizontal) dx else dy)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleInterceptTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    private fun getParentViewPager(): ViewPager2? {
        // Walks up through View ancestors, stopping at the first ViewPager2 or at a parent that is
        // not a View; returns null when there is none.
        var viewGroup = parent as? View

        while (viewGroup != null && viewGroup !is ViewPager2) {
            viewGroup = viewGroup.parent as? View
        }

        return viewGroup as? ViewPager2
    }
}
