/*
 * Lists each service's label in a themed alert dialog and hands the picked Service back through
 * the callback.
 */
package com.evsanor.pressreader.android.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.ContextThemeWrapper
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.core.Service

object ServiceChooserDialog {
    fun showServiceChooser(context: Context, allServices: List<Service>, callback: (Service) -> Unit) {
        // Labels are copied in list order, so the tapped row index maps straight back into
        // allServices.
        val names = Array(allServices.size) {
            allServices[it].label
        }

        AlertDialog.Builder(ContextThemeWrapper(context, StyleIds.dialog_theme))
            .setTitle(StringIds.choose_service)
            .setItems(names) { dialog, which ->
                dialog.dismiss()
                // The dialog is dismissed before the callback runs; which is the tapped row index.
                callback(allServices[which])
            }.create().show()
    }
}
