/*
 * Builds the purchase confirmation dialog for a service and checks whether a purchase is allowed.
 * showConfirmDialogFor takes the activity and router from a controller and passes them to
 * showConfirmDialog. That dialog's positive button opens the service through the app container's
 * theme holder, and its negative button only dismisses.
 */
package com.evsanor.pressreader.android.payment.threeds.view

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.di.AppContainer

object ServiceDialogs {

    private fun onConfirmClick(router: Router?, service: Service, dialog: DialogInterface, i: Int) {
        // The dialog is dismissed before the service opens, with the router as it was given when
        // the dialog was built.
        dialog.dismiss()
        AppContainer.peekInstance().themeHolder.openService(router, null, service, -1)
    }

    private fun onDismissClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    fun showConfirmDialog(service: Service, activity: Activity, router: Router?) {
        AlertDialog.Builder(activity, StyleIds.alertDialogTheme)
                .setTitle(StringIds.confirmPurchaseTitle)
                .setMessage(StringIds.confirmPurchaseMessage)
                .setPositiveButton(StringIds.confirmPurchaseTitle) { dialog, i -> onConfirmClick(router, service, dialog, i) }
                .setNegativeButton(StringIds.cancelButton, ServiceDialogs::onDismissClick)
                .show()
    }

    fun showConfirmDialogFor(service: Service, viewController: BaseController) {
        // Does nothing when the controller is not attached to an activity.
        viewController.activity?.apply {
            ServiceDialogs.showConfirmDialog(service, this, viewController.activityRouter)
        }
    }

    /**
     * True only when a service is given, purchases are allowed and the account found by the
     * service's name is a registered user; no matching account gives false.
     */
    fun canPurchase(service: Service?, allowPurchase: Boolean): Boolean {
        return service != null
                && allowPurchase
                && AppContainer.peekInstance().account.findByName(service.name)?.isRegisteredUser == true
    }
}
