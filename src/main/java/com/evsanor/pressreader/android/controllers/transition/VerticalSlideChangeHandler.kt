/*
 * Slides controller views vertically. A pushed view drops in from one view height above its place,
 * and a popped view rises until it sits one height above. copy keeps the duration and the
 * removesFromViewOnPush flag, so copies animate the same way.
 */
package com.evsanor.pressreader.android.controllers.transition

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler

class VerticalSlideChangeHandler : AnimatorChangeHandler {
    constructor() : super()

    constructor(duration: Long, removesFromViewOnPush: Boolean) : super(duration, removesFromViewOnPush)

    public override fun copy(): ControllerChangeHandler {
        return VerticalSlideChangeHandler(animationDuration, removesFromViewOnPush())
    }

    override fun getAnimator(container: ViewGroup, from: View?, to: View?, isPush: Boolean, toAddedToContainer: Boolean): Animator {
        val set = AnimatorSet().apply {
            val animators: MutableList<Animator> = ArrayList()

            if (isPush && to != null) {
                // For a view 800 px tall, translationY runs from -800 to 0.
                animators.add(ObjectAnimator.ofFloat(to, View.TRANSLATION_Y, to.height * -1f, 0f))
            } else if (!isPush && from != null) {
                // Only the end value is given, so the slide starts from the current translationY.
                // From 0 on an 800 px view it ends at -800.
                animators.add(ObjectAnimator.ofFloat(from, View.TRANSLATION_Y, from.height * -1f))
            }

            playTogether(animators)
        }

        return set
    }

    /**
     * A popped view may have slid up; it goes back to its place.
     */
    override fun resetFromView(from: View) {
        from.translationY = 0f
    }
}
