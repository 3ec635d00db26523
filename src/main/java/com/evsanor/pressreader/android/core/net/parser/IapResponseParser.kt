/*
 * Reads an issue-access response. Access is granted only when the issue element's result attribute
 * is exactly "0", and each child of products becomes an IapProduct in document order.
 */
package com.evsanor.pressreader.android.core.net.parser

import com.evsanor.pressreader.android.core.net.issueaccess.IssueAccessStatus
import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.util.xml.XmlNode

internal class IapResponseParser {
    fun parse(node: XmlNode): IssueAccessStatus {
        val accessGranted = node.getChild("issue").attributes["result"] == "0"
        val purchaseOptions = node.getChild("products").children.map {
            val attributes = it.attributes

            // Flags are true only for the exact string "1", so a missing attribute or "true" gives
            // false.
            IapProduct(
                attributes["product-name"],
                attributes["sku"],
                attributes["is-subscription"] == "1",
                attributes["non-consumable"] == "1",
                attributes["is-renewable"] == "1",
                attributes["back-issues"],
                attributes["internal-bundle-id"]
            )
        }
        return IssueAccessStatus(accessGranted, purchaseOptions.toMutableList())
    }
}
