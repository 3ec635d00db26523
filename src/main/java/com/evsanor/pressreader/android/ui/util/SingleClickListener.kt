package com.evsanor.pressreader.android.ui.util

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores taps repeated within a short interval, so a double tap opens
 * nothing twice.
 */
abstract class SingleClickListener : View.OnClickListener {

    private var lastClickTime = 0L

    abstract fun onSingleClick(view: View)

    override fun onClick(view: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return
        }
        lastClickTime = now
        onSingleClick(view)
    }

    private companion object {
        const val MIN_CLICK_INTERVAL_MS = 600L
    }
}
