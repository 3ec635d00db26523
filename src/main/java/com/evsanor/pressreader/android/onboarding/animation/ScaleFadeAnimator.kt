/*
 * Animates each grid view by fading and scaling it together, with scale derived from alpha.
 * StaggeredAnimator calls this once per non-null cell and applies the delay and duration.
 */
package com.evsanor.pressreader.android.onboarding.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

class ScaleFadeAnimator(
    columnStep: Float,
    columnOverlap: Float,
    rowStep: Float,
    rowOverlap: Float,
    private val pivotX: Float,
    private val pivotY: Float
) : StaggeredAnimator(columnStep, columnOverlap, rowStep, rowOverlap) {

    override fun createViewAnimator(view: View): Animator {
        // isShowing is always true, so by default the view fades in from 0 to 1. When isStarted is
        // true, both ends flip and the view fades out from 1 to 0.
        var startAlpha = if (isShowing) 0f else 1f
        var endAlpha = if (isShowing) 1f else 0f

        if (isStarted) {
            startAlpha = if (startAlpha == 0f) 1f else 0f
            endAlpha = if (endAlpha == 0f) 1f else 0f
        }

        // Scale follows alpha linearly: alpha 0 gives 0.6 and alpha 1 gives 1.0.
        val startScale = 0.6f + 0.4f * startAlpha
        val endScale = 0.6f + 0.4f * endAlpha

        // Start values are applied right away, so a view still waiting out its start delay already
        // shows its starting state.
        view.scaleX = startScale
        view.scaleY = startScale
        view.alpha = startAlpha
        // A negative pivot leaves the view's existing pivot unchanged.
        if (pivotX >= 0) {
            view.pivotX = pivotX
        }
        if (pivotY >= 0) {
            view.pivotY = pivotY
        }

        val scaleAnimatorX = ObjectAnimator.ofFloat(view, View.SCALE_X, startScale, endScale)
        val scaleAnimatorY = ObjectAnimator.ofFloat(view, View.SCALE_Y, startScale, endScale)
        val alphaAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, startAlpha, endAlpha)

        // The three animators have no ordering between them, so they run together.
        return AnimatorSet().apply {
            play(scaleAnimatorX)
            play(scaleAnimatorY)
            play(alphaAnimator)
        }
    }

    protected val isShowing: Boolean
        get() = true
}
