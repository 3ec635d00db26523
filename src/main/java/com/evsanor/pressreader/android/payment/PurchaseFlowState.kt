/*
 * Defines the states a purchase flow can emit. Some are navigation commands such as Back, Dismiss
 * and OpenScreen; others hand the observer a callback to answer, like SelectService,
 * GetThumbnailMetrics, StartOrder and ShowNetworkError. The states that carry data are data
 * classes, so their function-typed properties take part in equality by reference.
 */
package com.evsanor.pressreader.android.payment

import android.app.Activity
import android.os.Bundle
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.bundles.NewspaperBundleInfo
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.registration.BillingInfoUiData
import com.evsanor.pressreader.android.registration.Subscription

/**
 * Sealed class to describe purchase process operation to purchase
 */
sealed class PurchaseFlowState {

    object Reset : PurchaseFlowState()

    /**
     * callback receives the service chosen from allServices.
     */
    data class SelectService(
        val allServices: List<Service>,
        val callback: (selectedService: Service) -> Unit
    ) : PurchaseFlowState()

    data class GetThumbnailMetrics(val callback: (activity: Activity, thumbSize: Int) -> Unit) : PurchaseFlowState()
    data class OpenAvailableNewspaper(val getIssuesResponse: GetIssuesResponse) : PurchaseFlowState()
    data class DownloadAvailableNewspaper(val getIssuesResponse: GetIssuesResponse) : PurchaseFlowState()
    // The nested Purchase state shadows the billing library class, hence the qualified type
    data class StartOrder(val getIssuesResponse: GetIssuesResponse, val item: com.android.billingclient.api.Purchase?, val completion: (Boolean) -> Unit) : PurchaseFlowState()
    /**
     * args is an Android Bundle handed to the screen named by one of the AccountScreen values.
     */
    data class OpenScreen(val screen: AccountScreen, val args: Bundle, val requestCode: Int) : PurchaseFlowState()
    data class Finish(val code: Int) : PurchaseFlowState()

    /**
     * Which of these fields are set decides the screen that openPaymentConfirmation shows; bundle
     * here is the catalog bundle type, named in full because android.os.Bundle is imported.
     */
    data class OpenPaymentConfirmation(
        val bundleProduct: BundleProduct?,
        val subscription: Subscription?,
        val bundle: com.evsanor.pressreader.android.core.catalog.bundles.Bundle?,
        val newspaperBundle: NewspaperBundleInfo?,
        val service: Service?,
        val fromTrialBanner: Boolean,
        val requestCode: Int,
        val getIssuesResponse: GetIssuesResponse?,
        val billingInfo: BillingInfoUiData?) : PurchaseFlowState()

    /**
     * Unlike OpenPaymentConfirmation, bundle here is android.os.Bundle.
     */
    data class Purchase protected constructor(val bundle: Bundle, val requestCode: Int) : PurchaseFlowState()

    data class ShowNetworkError(val callback: () -> Unit) : PurchaseFlowState()

    object Back : PurchaseFlowState()
    object Dismiss : PurchaseFlowState()

    object NoNewOrders : PurchaseFlowState()

    enum class AccountScreen {
        RegisterAccount,
        AuthorizeAccount,
        Confirmation
    }
}
