/*
 * Offer built from a registration Subscription. An attached promo makes it a trial offer and
 * supplies the days used in its template.
 */
package com.evsanor.pressreader.android.core.accessmode

import com.evsanor.pressreader.android.registration.Subscription
import com.evsanor.pressreader.android.util.StringTemplate

class SubscriptionOffer(
        id: String,
        title: String,
        price: String,
        amount: Double,
        currency: String,
        term: BillingPeriod,
        duration: Int,
        val subscription: Subscription
) : BillingProduct(
        id,
        title,
        price,
        amount,
        currency,
        term,
        duration
) {
    /**
     * Read once at construction.
     */
    private val hasPromoCampaign = subscription.promo != null

    override fun formatTemplate(resourceString: String): String {
        val map = mutableMapOf("{price}" to price)
        // The promo's duration overrides the stored duration for both {duration} and {start_date}.
        // For example, a promo of 14 days gives "14" and a date 14 days ahead.
        subscription.promo?.let {
            map["{duration}"] = it.duration.toString()
            map["{start_date}"] = formatDateAfterDays(it.duration)
        } ?: run {
            map["{duration}"] = duration.toString()
            map["{start_date}"] = formatDateAfterDays(duration)
        }
        return StringTemplate.substitute(resourceString, map)
    }

    /**
     * True exactly when the subscription carried a promo.
     */
    override fun hasTrial(): Boolean = hasPromoCampaign
}
