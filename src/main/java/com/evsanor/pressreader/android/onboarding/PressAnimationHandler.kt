/*
 * Scales a view down while its drawable state includes pressed, and back to full size when
 * released. refreshPressState compares the last state animated toward with the view's current
 * pressed state, and starts one scale animation when they differ. Only one AnimatorSet runs at a
 * time. When it ends, refreshPressState runs again, so a press change that arrived mid-animation
 * is played afterwards.
 */
package com.evsanor.pressreader.android.onboarding

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

class PressAnimationHandler(
    val view: View,
    private val pressedScale: Float
) {
    /**
     * Non-null only while an animation runs, and animatePress returns early while it is set.
     */
    var animatorSet: AnimatorSet? = null

    /**
     * The state last animated toward, which can lag the view's real pressed state until the
     * running animation ends.
     */
    var pressed: Boolean = false

    /**
     * Starts from the current scaleX, so a reversal resumes from where the view is; Y uses the
     * same start.
     */
    private fun createScaleAnimator(isPressed: Boolean): AnimatorSet {
        val start = view.scaleX
        val end = if (isPressed) pressedScale else 1f

        return AnimatorSet().apply {
            duration = 200

            interpolator = if (isPressed) DecelerateInterpolator() else OvershootInterpolator(3f)

            play(ObjectAnimator.ofFloat(view, View.SCALE_X, start, end))
                .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, start, end))

            duration = 200
        }
    }

    private val isViewPressed: Boolean
        get() = view.drawableState.any({ it == android.R.attr.state_pressed })

    /**
     * Centres the pivot on the measured size so the scale shrinks toward the middle.
     */
    private fun updatePivot() {
        val pivotX = view.measuredWidth / 2f
        if (view.pivotX != pivotX) {
            view.pivotX = pivotX
        }
        val pivotY = view.measuredHeight / 2f
        if (view.pivotY != pivotY) {
            view.pivotY = pivotY
        }
    }

    private fun animatePress(isPressed: Boolean) {
        if (animatorSet != null) {
            return
        }

        updatePivot()
        pressed = isPressed

        animatorSet = createScaleAnimator(isPressed).apply {
            addListener(object : AnimatorListenerAdapter() {
                // A cancel snaps the view to full size and unpressed, so the next refresh starts
                // from a known state.
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    animatorSet = null
                    pressed = false
                    view.scaleX = 1f
                    view.scaleY = 1f
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    animatorSet = null
                    refreshPressState()
                }
            })
        }
        animatorSet?.start()
    }

    fun refreshPressState() {
        val isPressed = isViewPressed
        if (pressed != isPressed) {
            animatePress(isPressed)
        }
    }
}
