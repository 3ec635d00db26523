/*
 * Turns a credit-update response into an UpdateAccountStatus. A status of "pending", or one
 * containing "OK", returns the challenge URL and order ID with an empty error list. Any other
 * status, including a missing one, copies those two values as well but adds a single error with
 * code 606.
 */
package com.evsanor.pressreader.android.core.net.parser

import android.util.Pair
import com.evsanor.pressreader.android.core.net.AccountApi.UpdateAccountStatus
import com.evsanor.pressreader.android.util.xml.XmlNode
import java.util.Locale

internal class CreditUpdateParser {
    internal fun parse(xmlNode: XmlNode): UpdateAccountStatus {
        val accountUpdate = UpdateAccountStatus()
        accountUpdate.errors = arrayListOf()

        val status = xmlNode.getChild("status").text
        var errorMessage: String? = null
        var errorCode: String? = null

        // Success when the server status is "pending" (a 3-D Secure challenge follows) or contains "OK"
        if (!status.isNullOrEmpty() && (status == "pending" || status.uppercase(Locale.ENGLISH).contains("OK"))) {
            accountUpdate.confirmationUrl = xmlNode.getChild("challengeUrl").text
            accountUpdate.confirmationData = xmlNode.getChild("orderId").text
            accountUpdate.status = if (status == "pending") "pending" else "ok"

            // Success returns early with no error entries.
            return accountUpdate
        } else {
            errorCode = xmlNode.getChild("error-code").text
            errorMessage = xmlNode.getChild("error-message").text
            accountUpdate.confirmationUrl = xmlNode.getChild("challengeUrl").text
            accountUpdate.confirmationData = xmlNode.getChild("orderId").text
            accountUpdate.status = if (status == "pending") "pending" else "ok"
        }

        // The server message is used only when both error-code and error-message are non-empty;
        // code "E1" with an empty message gets the generic text.
        if (errorCode.isNullOrEmpty() || errorMessage.isNullOrEmpty()) {
            accountUpdate.errors.add(Pair(606, "Unable to update credit info"))
        } else {
            accountUpdate.errors.add(Pair(606, errorMessage))
        }

        return accountUpdate
    }
}
