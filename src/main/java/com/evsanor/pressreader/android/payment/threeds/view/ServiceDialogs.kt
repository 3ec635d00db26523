package com.evsanor.pressreader.android.payment.threeds.view

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.h_2
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.di.AppContainer

object ServiceDialogs {

    /**
     * The dialog is dismissed before the service is opened through the theme holder.
     */
    private fun onConfirmClick(router: h_2?, service: Service, dialog: DialogInterface, i: Int) {
        dialog.dismiss()
        AppContainer.peekInstance().themeHolder.openService(router, null, service, -1)
    }

    private fun onDismissClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    fun showConfirmDialog(service: Service, activity: Activity, router: h_2?) {
        AlertDialog.Builder(activity, StyleIds.alertDialogTheme)
                .v(StringIds.confirmPurchaseTitle)
                .h(StringIds.confirmPurchaseMessage)
                .r(StringIds.confirmPurchaseTitle) { dialog, i -> onConfirmClick(router, service, dialog, i) }
                .k(StringIds.cancelButton, ServiceDialogs::onDismissClick)
                .z()
    }

    fun showConfirmDialogFor(service: Service, viewController: BaseController) {
        // Nothing is shown when the controller has no activity.
        viewController.activity?.apply {
            ServiceDialogs.showConfirmDialog(service, this, viewController.activityRouter)
        }
    }

    /**
     * True only with a non-null service, allowPurchase set, and the user authorized for the
     * service name. The authorization check runs only if the first two pass.
     */
    fun canPurchase(service: Service?, allowPurchase: Boolean): Boolean {
        return service != null
                && allowPurchase
                && AppContainer.peekInstance().userProvider.isAuthorized(service.name)
    }
}
