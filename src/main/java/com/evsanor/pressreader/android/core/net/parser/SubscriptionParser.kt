/*
 * Turns each direct child of the given node into a Subscription, in document order, by copying the
 * text of named child elements into its properties. Boolean properties are true only when the text
 * is exactly "1".
 */
package com.evsanor.pressreader.android.core.net.parser

import com.evsanor.pressreader.android.registration.PromoCampaign
import com.evsanor.pressreader.android.registration.Subscription
import com.evsanor.pressreader.android.util.xml.XmlNode

internal class SubscriptionParser {

    fun parse(xmlNode: XmlNode): List<Subscription> {
        val subscriptions = mutableListOf<Subscription>()

        // Each pass builds a fresh Subscription and appends it, so the list has one entry per
        // child and is empty when the node has no children.
        for (childNode in xmlNode.children) {
            Subscription().apply {
                name = childNode.getChild("product-id").text
                period = childNode.getChild("subscription-name").text
                price = childNode.getChild("price").text
                setTrialPeriod(childNode.getChild("additional-issue-price").text)
                setDescription(childNode.getChild("issue-balance").text)
                setRenewalText(childNode.getChild("max-monitoring-alerts").text)
                discountText = childNode.getChild("back-issues").text
                formattedPrice = childNode.getChild("max-auto-downloads").text
                setProductId(childNode.getChild("reading-map-option").text)
                setExpired(childNode.getChild("is-renewed").text == "1")
                setPromoApplied(childNode.getChild("is-print-subscription").text == "1")
                isActive = childNode.getChild("is-featured").text == "1"
                isTrial = childNode.getChild("is-popular").text == "1"
                // promo is set only when promo-info is present; otherwise it keeps the
                // Subscription default.
                if (childNode.hasChild("promo-info")) {
                    childNode.getChild("promo-info").let { promoNode ->
                        promo = PromoCampaign().apply {
                            // toInt throws NumberFormatException when duration is not a plain
                            // integer, so one bad promo fails the whole list.
                            duration = promoNode.getAttribute("duration").toInt()
                            subtitle = promoNode.getAttribute("product-id")
                            setTitle(promoNode.getAttribute("price"))
                        }
                    }
                }
            }.let {
                subscriptions.add(it)
            }
        }

        return subscriptions
    }
}
