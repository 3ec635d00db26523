/*
 * Runs an action once the view has a valid layout: right away if it already has one, otherwise
 * after the next layout pass or draw. Also gives a shortcut to the context's inflater.
 */
package com.evsanor.pressreader.android.extensions

import android.os.Build
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat

fun View.doOnLaidOut(action: (view: View) -> Unit) {
    if (Build.VERSION.SDK_INT >= 19) {
        // A pending layout request means the bounds may still change, so the action waits for the
        // next pass.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            action(this)
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first so that the action runs only once.
                    view.removeOnLayoutChangeListener(this)
                    action(view)
                }
            })
        }
    } else {
        if (ViewCompat.isLaidOut(this)) {
            action(this)
        } else {
            // Runs once just before the next draw, then detaches.
            OneShotPreDrawListener.add(this, Runnable { action(this) })
        }
    }
}

fun View.getInflater() = context.layoutInflater
