/*
 * Parses an issues response into a GetIssuesResponse in three passes. It reads each products child
 * into an IapProduct, then drops free trials whose start date is not earlier than the caller's
 * userDate, then reads each internal-bundle-products child into a BundleProduct with a period. The
 * issue attributes, the bundles and the caller's service, cacheable and localFirstAccess values go
 * straight into the response. The IAP list goes in only for requests with neither cid nor edition.
 */
package com.evsanor.pressreader.android.core.net.parser

import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.util.Values
import com.evsanor.pressreader.android.util.xml.XmlNode
import java.util.Date

class IssuesParser {
        internal fun parse(xmlNode: XmlNode, userDate: Date, cid: String?, edition: String?, service: Service, cacheable: Boolean, localFirstAccess: Boolean): GetIssuesResponse {

            // tagName and tagValue are scratch variables reused for every attribute read; only the
            // val copied from tagValue after each read is kept.
            var tagName: String
            var tagValue: String?

            val products = mutableListOf<IapProduct>()
            for (childNode in xmlNode.getChild("products").children) {
                tagName = "product-name"
                tagValue = childNode.getAttribute(tagName)
                val productName = tagValue

                tagName = "sku"
                tagValue = childNode.getAttribute(tagName)
                val sku = tagValue

                tagName = "is-subscription"
                tagValue = childNode.getAttribute(tagName)
                // Each flag is true only when the attribute is exactly "1".
                val isSubscription = if (tagValue == "1") true else false

                tagName = "non-consumable"
                tagValue = childNode.getAttribute(tagName)
                val isNonConsumable = if (tagValue == "1") true else false

                tagName = "is-renewable"
                tagValue = childNode.getAttribute(tagName)
                val isRenewable = if (tagValue == "1") true else false

                tagName = "back-issues"
                tagValue = childNode.getAttribute(tagName)
                val backIssues = tagValue

                tagName = "internal-bundle-id"
                tagValue = childNode.getAttribute(tagName)
                val bundleId = tagValue

                IapProduct(productName, sku, isSubscription, isNonConsumable, isRenewable, backIssues, bundleId)
                    .let { products.add(it) }
            }

            // Skip free-trial products whose trial date is not before the user date
            val availableProducts = mutableListOf<IapProduct>()
            for (product in products) {
                val trialDate = product.trialStartDate
                // A trial date equal to userDate is dropped and one a millisecond earlier is kept.
                // A product with a null trial date, or one that is not a free trial, is kept.
                if (product.isFreeTrial && trialDate != null && !userDate.after(trialDate)) {
                    continue
                }
                availableProducts += product
            }

            val bundleProducts = ArrayList<BundleProduct>()
            for (childNode in xmlNode.getChild("internal-bundle-products").children) {
                // toInt throws NumberFormatException when id is not a plain decimal integer, which
                // aborts the whole parse.
                val id = childNode.getAttribute("id").toInt()

                tagName = "product-name"
                tagValue = childNode.getAttribute(tagName)
                val productName = tagValue

                tagName = "is-subscription"
                tagValue = childNode.getAttribute(tagName)
                val isSubscription = if (tagValue == "1") true else false

                tagName = "non-consumable"
                tagValue = childNode.getAttribute(tagName)
                val isNonConsumable = if (tagValue == "1") true else false

                tagName = "is-renewable"
                tagValue = childNode.getAttribute(tagName)
                val isRenewable = if (tagValue == "1") true else false

                tagName = "price"
                tagValue = childNode.getAttribute(tagName)
                val price = tagValue

                // The duration is parsed from issue-date-to in base 10, with 1 passed as the third
                // argument, and is paired with issue-date-to-type to make the period.
                var periodDuration = Values.parseIntRadixOrDefault(childNode.getAttribute("issue-date-to"), 10, 1)
                var periodType = childNode.getAttribute("issue-date-to-type")

                val period = BundleProduct.Period(periodDuration, periodType)

                bundleProducts += BundleProduct(id, productName, isSubscription, isNonConsumable, isRenewable, price, period)
            }

            val issueAttr = xmlNode.getChild("issue").attributes
            // HashMap(...) copies the issue attributes into a new map. With three available
            // products and cid "x", the IAP list is null while the bundles are still passed, even
            // if empty.
            return GetIssuesResponse(
                HashMap(issueAttr),
                if (availableProducts.isNotEmpty() && cid == null && edition == null) availableProducts else null,
                bundleProducts,
                service,
                cacheable,
                localFirstAccess
            )
        }
}
