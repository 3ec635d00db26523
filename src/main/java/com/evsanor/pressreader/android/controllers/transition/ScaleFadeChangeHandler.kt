/*
 * Animates a controller change by fading a whole view and scaling one inner view, the child with
 * id ViewIds.scaledContent, between 95% and full size. On push the incoming view fades in while
 * that child grows. On pop the outgoing view fades out while the child shrinks, so only one of the
 * two views is animated in each change. A view without that child only fades.
 */
package com.evsanor.pressreader.android.controllers.transition

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler
import com.evsanor.pressreader.android.ViewIds

class ScaleFadeChangeHandler : AnimatorChangeHandler {
    /**
     * A child 400 px wide therefore starts a push at 380 px and ends at 400 px, and a pop reverses
     * this.
     */
    private val scaleFactor = 0.95f

    constructor() : super()

    constructor(removesFromViewOnPush: Boolean) : super(removesFromViewOnPush)

    override fun getAnimator(container: ViewGroup, from: View?, to: View?, isPush: Boolean, toAddedToContainer: Boolean): Animator {
        val set = AnimatorSet().apply {
            val animators: MutableList<Animator> = ArrayList()

            // If the view needed for this direction is null, no animators are added and the set
            // plays nothing.
            if (isPush && to != null) {
                val scaledView = to.findViewById<View>(ViewIds.scaledContent)

                if (scaledView != null) {
                    animators.add(
                        ObjectAnimator.ofFloat(scaledView, View.SCALE_X, scaleFactor, 1.0f).apply {
                            interpolator = AccelerateDecelerateInterpolator()
                        }
                    )
                    animators.add(
                        ObjectAnimator.ofFloat(scaledView, View.SCALE_Y, scaleFactor, 1.0f).apply {
                            interpolator = AccelerateDecelerateInterpolator()
                        }
                    )
                }

                animators.add(ObjectAnimator.ofFloat(to, View.ALPHA, 0.0f, 1.0f))
            } else if (!isPush && from != null) {
                val scaledView = from.findViewById<View>(ViewIds.scaledContent)

                if (scaledView != null) {
                    animators.add(ObjectAnimator.ofFloat(scaledView, View.SCALE_X, 1.0f, scaleFactor))
                    animators.add(ObjectAnimator.ofFloat(scaledView, View.SCALE_Y, 1.0f, scaleFactor))
                }

                animators.add(ObjectAnimator.ofFloat(from, View.ALPHA, 1.0f, 0.0f))
            }

            // All animators start together and run over the duration inherited from
            // AnimatorChangeHandler.
            playTogether(animators)
        }

        return set
    }

    /**
     * Left empty, so this handler restores none of the alpha or scale values on the outgoing view.
     */
    override fun resetFromView(from: View) {
    }
}
