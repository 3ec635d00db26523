/*
 * Shows an ErrorEvent as an AlertDialog on a live activity, mapping its two ErrorActions to the
 * positive and negative buttons.
 */
package com.evsanor.pressreader.android.core

import android.app.Activity
import android.app.AlertDialog

fun ErrorEvent.showDialog(activity: Activity?) {
    activity?.let {
        // Nothing is shown for a null or finishing activity. Cancelling the dialog runs the same
        // callback as the negative button, and a null callback runs nothing.
        if (!activity.isFinishing) {
            AlertDialog
                .Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveAction.name) { dialog, _ -> positiveAction.callback?.run() }
                .setNegativeButton(negativeAction.name) { dialog, _ -> negativeAction.callback?.run() }
                .setOnCancelListener { negativeAction.callback?.run() }
                .show()
        }
    }
}
