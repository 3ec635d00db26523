/*
 * Turns a fling into one of four optional swipe callbacks, choosing horizontal or vertical by
 * whichever velocity has the larger magnitude.
 */
package com.evsanor.pressreader.android.di.ui

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

class SwipeGestureListener(private val verticalSwipeEnabled: Boolean, private val onSwipeLeft:(() ->Unit)?,
                           private val onSwipeRight:(() ->Unit)?,
                           private val onSwipeDown:(() -> Unit)?,
                           private val onSwipeUp:(() -> Unit)?) : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Equal magnitudes fall to the vertical branch; for example velocityX -300 and velocityY
        // 200 give 300 > 200 and a negative x, so a left swipe.
        if (abs(velocityX) > abs(velocityY)) {
            if (velocityX < 0) {
                onSwipeLeft?.invoke()
            } else {
                onSwipeRight?.invoke()
            }
        } else  {
            // With vertical swipes disabled, a mostly vertical fling calls nothing.
            if (verticalSwipeEnabled) {
                if (velocityY < 0) {
                    onSwipeUp?.invoke()
                } else {
                    onSwipeDown?.invoke()
                }
            }
        }
        // The fling is reported as consumed even when no callback ran.
        return true
    }

}
