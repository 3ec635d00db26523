/*
 * Extension functions that carry out purchase flow states. They pick and show a payment
 * confirmation screen through the app container's theme holder, open or order the issue described
 * by a GetIssuesResponse, or configure and start an IssueOpenRequest for a purchase.
 */
package com.evsanor.pressreader.android.payment

import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper

fun PurchaseFlowState.OpenPaymentConfirmation.openPaymentConfirmation(router: Router?) {
    if (router == null) return
    // Bundle payment is shown when either bundle field is set. Otherwise a subscription takes
    // priority over a bundle product, and with neither the general payment screen is shown.
    if (bundle == null && newspaperBundle == null) {
        if (subscription != null) {
            AppContainer.peekInstance().themeHolder.showSubscriptionPayment(
                    router, subscription, getIssuesResponse, billingInfo, service, fromTrialBanner, requestCode)
        } else if (bundleProduct != null) {
            AppContainer.peekInstance().themeHolder.showBundleProductPayment(
                    router, bundleProduct, getIssuesResponse, billingInfo, requestCode)
        } else {
            AppContainer.peekInstance().themeHolder.showPayment(router, getIssuesResponse, billingInfo, requestCode)
        }
    } else {
        AppContainer.peekInstance().themeHolder.showBundlePayment(router, bundle, getIssuesResponse,
                newspaperBundle, billingInfo, service, requestCode)
    }
}

fun PurchaseFlowState.DownloadAvailableNewspaper.downloadAvailableNewspaper(activity: BaseActivity) {
    openNewspaperInfo(activity, getIssuesResponse, false)
}

fun PurchaseFlowState.OpenAvailableNewspaper.openAvailableNewspaper(activity: BaseActivity) {
    openNewspaperInfo(activity, getIssuesResponse, true)
}

/**
 * Only cid, date and service name are copied into NewspaperInfo; fromTrial is true when opening an
 * available issue and false when downloading one.
 */
private fun openNewspaperInfo(activity: BaseActivity, response: GetIssuesResponse, fromTrial: Boolean) {
    val newspaperInfo = NewspaperInfo().apply {
        cid = response.cid
        date = response.date
        serviceName = response.service?.name
    }

    OpenNewspaperHelper.openOrOrder(activity, newspaperInfo, response.isReadOnly, fromTrial)
}

fun PurchaseFlowState.StartOrder.startOrder(orderHelperBuilder: IssueOpenRequest) {
    // Every option comes from the response except the purchase, which may be null, and auto
    // download, which is always on; fullscreen follows isCacheable and interactive follows
    // isSponsored.
    orderHelperBuilder.setCid(getIssuesResponse.cid)
            .setDate(getIssuesResponse.date)
            .setService(getIssuesResponse.service)
            .setPurchase(item)
            .setReadOnly(getIssuesResponse.isReadOnly)
            .setFullscreen(getIssuesResponse.isCacheable)
            .setAutoDownload(true)
            .setInteractive(getIssuesResponse.isSponsored)
            .start()
}
