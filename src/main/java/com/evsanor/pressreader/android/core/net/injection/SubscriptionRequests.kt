/*
 * Requests the subscription list for a service, sending a promo code when one is given, and
 * returns the server reply as a Single.
 */
package com.evsanor.pressreader.android.core.net.injection

import android.text.TextUtils
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.network.client.ServiceClient
import io.reactivex.Single

class SubscriptionRequests(private val requestHelper: ServiceClient) {

    fun fetchSubscriptions(service: Service, promoCode: String?): Single<DqResponse> {
        // The promo code is HTML-escaped before it goes into the XML body; a null or empty code
        // sends an empty body.
        val query = if (promoCode != null && promoCode.isNotEmpty())
            "<promocode>${TextUtils.htmlEncode(promoCode)}</promocode>"
        else
            ""
        val request = ActivationRequest(service.toAnalyticsModel(), "get-subscriptions-list", query)

        return requestHelper.sendRequestAsync(request)
    }
}
