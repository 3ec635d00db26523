/*
 * Staggers per-view animations over a grid of rows and columns. createAnimatorSet stores the grid
 * and the per-view duration, and computes each cell's delay as a multiple of that duration. It
 * then asks the subclass for each view's animator and adds it, with its delay, to one AnimatorSet.
 * Null cells are skipped but keep their grid position, and each call overwrites the stored views,
 * timings and duration.
 */
package com.evsanor.pressreader.android.onboarding.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.view.View
import kotlin.math.max

abstract class StaggeredAnimator(
    private val columnStep: Float,
    private val columnOverlap: Float,
    private val rowStep: Float,
    private val rowOverlap: Float
) {

    /**
     * When true, delays are mirrored so the grid plays in reverse order. Subclasses also read this
     * flag to flip their direction.
     */
    var isStarted: Boolean = false; private set

    private var views = arrayOf<Array<View?>>()
    private var timings = arrayOf<FloatArray>()
    private var duration: Long = 0

    fun createAnimatorSet(views: Array<Array<View?>>, duration: Long): AnimatorSet {
        val animatorSet = AnimatorSet()
        val totalDuration = prepareTimings(views, duration)
        playAnimations(animatorSet, totalDuration)
        return animatorSet
    }

    private fun prepareTimings(views: Array<Array<View?>>, duration: Long): Int {
        this.views = views
        this.duration = duration
        timings = createTimings(views)
        // Total length is the largest delay plus one full duration. For example, duration 300 and
        // a maximum delay of 1.8 give 300 × 2.8 = 840 ms.
        return (duration * (computeMaxDelay(timings, columnStep, columnOverlap, rowStep, rowOverlap) + 1)).toInt()
    }

    private fun createTimings(views: Array<Array<View?>>): Array<FloatArray> {
        return Array(views.size) { y ->
            FloatArray(views[y].size)
        }
    }

    private fun computeMaxDelay(
            timings: Array<FloatArray>,
            columnStep: Float,
            columnOverlap: Float,
            rowStep: Float,
            rowOverlap: Float
    ): Float {
        var maxDelay = 0f
        for (y in timings.indices) {
            for (x in timings[y].indices) {
                // Each step after the first also adds its overlap. With rowStep 0.5, rowOverlap
                // 0.1, columnStep 0.2 and columnOverlap 0.05, cell y=2, x=3 gets 1.0 + 0.1 + 0.6 +
                // 0.1 = 1.8.
                val delay = y * rowStep + max(0, y - 1) * rowOverlap + (x * columnStep + max(0, x - 1) * columnOverlap)
                maxDelay = max(maxDelay, delay)
                // Fills the timings array in place, which playAnimations reads afterwards.
                timings[y][x] = delay
            }
        }
        return maxDelay
    }

    private fun playAnimations(animatorSet: AnimatorSet, totalDuration: Int) {
        var rowIndex = 0
        for (row in views) {
            var columnIndex = 0
            for (view in row) {
                if (view != null) {
                    val delay = if (isStarted) {
                        // The reversed delay makes the last cell start first. Using the numbers
                        // above, the cell at timing 0 waits 840 − 0 − 300 = 540 ms and the cell at
                        // 1.8 waits 0.
                        totalDuration - timings[rowIndex][columnIndex] * duration - duration
                    } else {
                        timings[rowIndex][columnIndex] * duration
                    }
                    val animator = createViewAnimator(view)
                    animator.startDelay = delay.toLong()
                    animator.duration = duration

                    // Views that implement AnimationCallback receive their animator before it
                    // joins the set.
                    if (view is AnimationCallback) {
                        view.onAnimationEvent(animator)
                    }
                    animatorSet.play(animator)
                }
                // Indices advance even for null cells, so timings stay aligned with grid
                // positions.
                columnIndex += 1
            }
            rowIndex += 1
        }
    }

    protected abstract fun createViewAnimator(view: View): Animator
}
