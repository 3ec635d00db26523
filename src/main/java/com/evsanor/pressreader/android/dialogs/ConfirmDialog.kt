/*
 * Shows a two-button confirmation alert with a fixed title and message, and runs the positive or
 * negative callback when the matching button is tapped.
 */
package com.evsanor.pressreader.android.dialogs

import android.app.AlertDialog
import android.content.Context
import com.evsanor.pressreader.android.StringIds

object ConfirmDialog {
    fun showConfirmDialog(context: Context, positiveCallback: () -> Unit, negativeCallback: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(StringIds.confirmation_title)
            .setMessage(StringIds.confirmation_message)
            .setPositiveButton(StringIds.positive_button) { _, _ -> positiveCallback.invoke() }
            .setNegativeButton(StringIds.negative_button) { _, _ -> negativeCallback.invoke() }
            .show()
    }
}
