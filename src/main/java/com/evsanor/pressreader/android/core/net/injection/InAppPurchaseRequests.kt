/*
 * Builds XML purchase payloads from Google Play Billing records and sends them to the service as a
 * process-inapp-purchases activation request, returning the server reply as an Rx Single. Both
 * public methods write each purchase as a product id, a token and a purchase time, then pass the
 * result through one private sender.
 */
package com.evsanor.pressreader.android.core.net.injection

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.network.client.ServiceClient
import io.reactivex.Single

class InAppPurchaseRequests(private val requestHelper: ServiceClient) {
    /**
     * Wraps the joined purchase elements in one purchases element; the leading space is part of
     * the body that is sent.
     */
    private fun sendPurchaseRequest(service: Service, purchases: String) = ActivationRequest(
        service.toAnalyticsModel(),
        "process-inapp-purchases",
        " <purchases>$purchases</purchases>"
    ).let { requestHelper.sendRequestAsync(it) }

    fun sendPurchaseHistory(service: Service, purchaseHistory: List<PurchaseHistoryRecord>): Single<DqResponse> {
        // Records with no products are dropped, and only the first product of each record is sent;
        // an empty history sends an empty purchases element.
        return sendPurchaseRequest(service, purchaseHistory
            .filter { it.products.isNotEmpty() }
            .joinToString(separator = "") {
                "<purchase>" +
                        "<product-id>${it.products[0]}</product-id>" +
                        "<token>${it.purchaseToken}</token>" +
                        "<purchase-time>${it.purchaseTime}</purchase-time>" +
                        "</purchase>"
            }
        )
    }

    fun sendPurchase(service: Service, googlePurchase: Purchase): Single<DqResponse> {
        // A purchase with no products is still sent, with an empty product-id.
        val skuString = if (googlePurchase.products.isNotEmpty()) googlePurchase.products.first() else ""
        return sendPurchaseRequest(
            service,
            "<purchase>" +
                    "<product-id>${skuString}</product-id>" +
                    "<token>${googlePurchase.purchaseToken}</token>" +
                    "<purchase-time>${googlePurchase.purchaseTime}</purchase-time>" +
                    "</purchase>"
        )
    }
}
