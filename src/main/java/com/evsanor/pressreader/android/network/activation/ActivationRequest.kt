/*
 * Builds the XML text of one request to the activation service and checks its credentials.
 * buildXmlRequest first gets an envelope with two %s slots from buildEnvelopeXml, with or without
 * a client-info block. It then fills the slots with requestType and a body: the authentication
 * block from buildAuthenticationXml followed by requestBody, or requestBody alone. validate throws
 * only when authentication is included and a non-null activation is invalid.
 */
package com.evsanor.pressreader.android.network.activation

import android.text.TextUtils
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo
import java.util.Locale

/**
 * Both flags default to true. With the default empty requestBody, the request element holds only
 * the authentication block, or nothing when authentication is off.
 */
class ActivationRequest(
    val activation: DqActivation?,
    val requestType: String,
    val requestBody: String = "",
    private val includeAuthentication: Boolean = true,
    private val includeClientInfo: Boolean = true
) {
    /**
     * Service name and user name are escaped, but activation number and client number are written
     * as they are. extraAuthTags goes raw just before the closing authentication tag, and
     * buildXmlRequest always passes an empty string.
     */
    private fun buildAuthenticationXml(generalInfo: GeneralAppInfo, extraAuthTags: String): String {
        val builder = StringBuilder()
        builder.append("<service-name>")
            .append(escapeXml(activation?.serviceName))
            .append("</service-name>")
            .append("<authentication>")
            .append("<user-name>")
            .append(escapeXml(activation?.userName))
            .append("</user-name>")
            .append("<activation-number>")
            .append(activation?.activationNumber)
            .append("</activation-number>")
            .append("<client-number>")
            .append(generalInfo.clientNumber)
            .append("</client-number>")
            .append(extraAuthTags)
            .append("</authentication>")

        return builder.toString()
    }

    /**
     * Null becomes an empty element. For example, "A&B" becomes "A&amp;B" and "<x>" becomes
     * "&lt;x&gt;".
     */
    private fun escapeXml(string: String?) = TextUtils.htmlEncode(string ?: "")

    private fun buildEnvelopeXml(
        generalInfo: GeneralAppInfo,
        deviceToken: String,
        locale: Locale,
        applicationId: String
    ): String {
        // The two %s slots must stay in this order, type first and body second, because
        // String.format fills them by position.
        return if (includeClientInfo) {
            "<?xml version='1.0' encoding='UTF-8'?>" +
                    "<nd version='1.0'>" +
                    "<client-info>" +
                    "<software>PRAndroid</software>" +
                    "<version>${escapeXml(generalInfo.codeVersion)}</version>" +
                    "<app-version>${escapeXml(generalInfo.appVersion)}</app-version>" +
                    "<client-type>PC</client-type>" +
                    "<client-subtype>Tablet</client-subtype>" +
                    "<system-manufacturer>${escapeXml(generalInfo.systemManufacturer)}</system-manufacturer>" +
                    "<system-model>${escapeXml(generalInfo.systemModel)}</system-model>" +
                    "<installkey1>${escapeXml(generalInfo.affiliation)}</installkey1>" +
                    "<client-locale-language>${escapeXml(locale.language)}</client-locale-language>" +
                    "<client-locale-country>${escapeXml(locale.country)}</client-locale-country>" +
                    "<client-locale-variant>${escapeXml(locale.variant)}</client-locale-variant>" +
                    "<application-id>${escapeXml(applicationId)}</application-id>" +
                    "<default-service-name>${escapeXml(generalInfo.serviceName)}</default-service-name>" +
                    "<device-token>${escapeXml(deviceToken)}</device-token>" +
                    "</client-info>" +
                    "<request id='0' type='%s'>" +
                    "%s" +
                    "</request>" +
                    "</nd>"
        } else {
            "<?xml version='1.0' encoding='UTF-8'?>" +
                    "<nd version='1.0'>" +
                    "<request id='0' type='%s'>" +
                    "%s" +
                    "</request>" +
                    "</nd>"
        }

    }

    fun buildXmlRequest(
        generalInfo: GeneralAppInfo,
        pushId: String,
        locale: Locale,
        packageName: String
    ): String {
        val envelopeXml = buildEnvelopeXml(generalInfo, pushId, locale, packageName)
        // Inside this branch, requestBody still means the constructor property, since the local of
        // the same name is not yet in scope.
        val requestBody = if (includeAuthentication) {
            val authenticationXml = buildAuthenticationXml(generalInfo, "")
            authenticationXml + requestBody
        } else {
            requestBody
        }
        // With requestType "sync" and body "<a/>", the result ends in "<request id='0'
        // type='sync'>…</authentication><a/></request></nd>".
        return String.format(envelopeXml, requestType, requestBody)
    }

    fun validate() {
        if (!includeAuthentication) {
            return
        }
        // A null activation passes. A non-null one with isValid false throws
        // IllegalArgumentException.
        require(activation == null || activation.isValid) { "Service is not valid" }
    }
}
