/*
 * Builds and sends user-profile activation requests through ServiceClient. Fetching a profile is
 * split into building the request and sending it, so a caller can hold the request before calling
 * send. updateCreditCard builds its authentication body from device details plus the submitted
 * registration fields, then sends it in one step.
 */
package com.evsanor.pressreader.android.core.net.injection

import android.text.TextUtils
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo
import com.evsanor.pressreader.android.network.client.ServiceClient
import com.evsanor.pressreader.android.registration.RegistrationFieldMap
import io.reactivex.Single

class UserProfileRequests(private val requestHelper: ServiceClient, private val generalInfo: GeneralAppInfo) {

    fun buildUserProfileRequest(service: Service, additionalInfo: Boolean): ActivationRequest {
        return ActivationRequest(
            service.toAnalyticsModel(),
            "get-user-profile",
            if (additionalInfo) "<get-additional-info>1</get-additional-info>" else ""
        )
    }

    fun send(request: ActivationRequest): Single<DqResponse> {
        return requestHelper.sendRequestAsync(request)
    }

    fun updateCreditCard(
            service: Service, updateData: RegistrationFieldMap,
            isForTrial: Boolean
    ): Single<DqResponse> {
        // The body always has the device user name, the carrier, the client and activation numbers
        // and checkout-challenge-support, with the submitted fields in their given order between
        // them.
        val body = StringBuilder()
        body.append(wrapElement("device-username", TextUtils.htmlEncode(generalInfo.deviceUserName)))
        body.append(wrapElement("carrier-id", TextUtils.htmlEncode(generalInfo.networkOperatorName)))
        body.append(wrapElement("client-number", generalInfo.clientNumber.toString()))
        body.append(wrapElement("activation-number", service.activationNumber.toString()))
        for (pair in updateData.fieldsForSubmit) {
            // Field values are HTML-escaped, but field names are used as tag names just as given.
            body.append(wrapElement(pair.first, TextUtils.htmlEncode(pair.second)))
        }
        if (isForTrial) {
            body.append(wrapElement("is-for-trial", "1"))
        }
        body.append(wrapElement("checkout-challenge-support", "1"))

        // The whole body is nested in one authentication element.
        val request = ActivationRequest(
            service.toAnalyticsModel(), "update-credit-card",
            wrapElement("authentication", body.toString()), false
        )
        return requestHelper.sendRequestAsync(request)
    }

    companion object {
        /**
         * Inserts the value as given, so callers escape text values before passing them in.
         */
        private fun wrapElement(tag: String, value: String): String {
            return "<$tag>$value</$tag>"
        }
    }

}
