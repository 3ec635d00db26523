/*
 * Builds get-issues request bodies for a CID and issue date, sends them through ServiceClient and
 * returns the reply as a Single. Both fetch methods format the date as yyyy-MM-dd, add store flags
 * when needed and, for PressDisplay services, add the advertising and vendor ids. A
 * force-update-ids flag read from BranchPrefs is cleared by each method as soon as it adds the
 * element, so later requests omit it unless it is set again.
 */
package com.evsanor.pressreader.android.core.net.injection

import android.content.Context
import android.text.TextUtils
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.analytics.branch.BranchPrefs
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.DeviceIdentifier
import com.evsanor.pressreader.android.iap.IapData
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.network.client.ServiceClient
import io.reactivex.Single
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IssueRequests(
    private val appConfiguration: AppConfig,
    private val requestHelper: ServiceClient,
    private val googleStore: Boolean,
    private val generalInfo: DeviceIdentifier,
    private val context: Context
) {

    /**
     * Always sends emulate; the Google Play element here depends on the app feature flag, while
     * fetchIssuesWithPurchase uses the constructor's googleStore value instead.
     */
    fun fetchIssues(cid: String, date: Date, service: Service): Single<DqResponse> {
        val request = StringBuilder()

        request.append(
            "<CID>$cid</CID>" +
                    "<issueDate>${getDateFormat().format(date)}</issueDate>" +
                    "<emulate>1</emulate>"
        )
        if (appConfiguration.featureFlags.isGooglePlayEnabled)
            request.append("<google-store>1</google-store>")
        if (service.isPressDisplay) {
            request
                .append("<advertising-id>${generalInfo.getAdvertisingId()}</advertising-id>")
                .append("<vendor-id>${generalInfo.androidId}</vendor-id>")
            // Ask the server once to refresh the stored device ids
            val branchPrefs = BranchPrefs(context)
            if (branchPrefs.getForceUpdatingIds()) {
                request.append("<force-update-ids>1</force-update-ids>")
                // The flag is cleared before the request is sent, so it is lost even if the
                // request later fails.
                branchPrefs.setForceUpdatingIds(false)
            }
        }

        return ActivationRequest(service.toAnalyticsModel(), "get-issues", request.toString())
            .let { requestHelper.sendRequestAsync(it) }
    }

    fun fetchIssuesWithPurchase(
        cid: String, date: Date, addTrial: Boolean, service: Service,
        iapData: IapData?, skipMessageQueue: Boolean
    ): Single<DqResponse> {
        // For example, addTrial true with skipMessageQueue false gives the CID and date elements
        // followed only by include-supplements.
        var request = "<CID>$cid</CID>" +
                "<issueDate>${getDateFormat().format(date)}</issueDate>" +
                (if (addTrial) "<include-supplements>1</include-supplements>" else "") +
                (if (skipMessageQueue) "<skip-message-queue>1</skip-message-queue>" else "")
        if (googleStore) {
            request += "<google-store>1</google-store>"
            // The sku and token are added only for the Google store and only when both are
            // present; userid is added only when it is not empty.
            if (iapData != null && iapData.sku != null && iapData.token != null) {
                request += String.format("<sku>%s</sku>", iapData.sku)
                request += String.format("<token>%s</token>", iapData.token)
                if (!TextUtils.isEmpty(iapData.userId))
                    request += String.format("<userid>%s</userid>", iapData.userId)
            }
        }
        if (service.isPressDisplay) {
            request += "<advertising-id>${generalInfo.getAdvertisingId()}</advertising-id>"
            request += "<vendor-id>${generalInfo.androidId}</vendor-id>"
            val branchPrefs = BranchPrefs(context)
            if (branchPrefs.getForceUpdatingIds()) {
                request += "<force-update-ids>1</force-update-ids>"
                branchPrefs.setForceUpdatingIds(false)
            }
        }

        return ActivationRequest(service.toAnalyticsModel(), "get-issues", request)
            .let { requestHelper.sendRequestAsync(it) }
    }

    companion object {
        /**
         * Creates a new formatter on each call, since SimpleDateFormat is not thread-safe;
         * Locale.US keeps the digits ASCII, and the default time zone decides the day.
         */
        private fun getDateFormat(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM-dd", Locale.US)
        }
    }
}
