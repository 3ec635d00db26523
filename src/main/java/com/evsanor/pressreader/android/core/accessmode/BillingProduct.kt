/*
 * Base for purchasable offers, holding display price, amount, currency, billing term and a day
 * count. Subclasses fill message templates and report whether a trial applies. The Factory builds
 * a SubscriptionOffer from a registration Subscription, or an IapProductOffer from store product
 * details.
 */
package com.evsanor.pressreader.android.core.accessmode

import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.registration.Subscription
import com.evsanor.pressreader.android.util.date.DateParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

abstract class BillingProduct(
        val id: String,
        val title: String,
        val price: String,
        val amount: Double,
        val currency: String,
        val term: BillingPeriod,
        val duration: Int
) {
    abstract fun formatTemplate(resourceString: String): String

    /**
     * Adds the day count to today's local calendar date and formats the result in the default
     * locale. A count of 0 gives today.
     */
    protected fun formatDateAfterDays(days: Int): String {
        val startDate = Calendar.getInstance().apply {
            add(Calendar.DATE, days)
        }
        return SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                .format(startDate.time)
    }

    abstract fun hasTrial(): Boolean

    companion object Factory {
        /**
         * Any failure while parsing, of any Throwable type, is printed and yields 0 days.
         */
        private fun parseDuration(str: String): Int = try {
            DateParser.periodToDays(str).toInt()
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }

        /**
         * The term is always the AccessModeTwo instance. The day count is the promo's duration, or
         * 7 when there is no promo.
         */
        fun createSubscription(subscription: Subscription): SubscriptionOffer = SubscriptionOffer(
                subscription.id,
                subscription.name,
                subscription.price,
                subscription.priceValue,
                subscription.currency,
                AccessModeTwo.INSTANCE,
                subscription.promo?.duration ?: 7,
                subscription
        )

        /**
         * Reads only the first offer's pricing phases. The term comes from the last phase and the
         * day count from the first. For example, with phases [free "P7D", paid "P1M"], the term is
         * from "P1M" and hasFreeTrial is true.
         */
        fun createIapProduct(iapProduct: IapProduct, trialAllowed: Boolean): IapProductOffer {
            val phases = iapProduct.productDetails.subscriptionOfferDetails
                    ?.get(0)?.pricingPhases?.pricingPhaseList ?: emptyList()
            val hasFreeTrial = phases.isNotEmpty() && phases[0].priceAmountMicros <= 0
            return IapProductOffer(
                    iapProduct.productId,
                    iapProduct.productName,
                    iapProduct.run { "$formattedPrice $currencyCode" },
                    iapProduct.price,
                    iapProduct.currencyCode,
                    BillingPeriod.fromIsoPeriod(phases.last().billingPeriod),
                    autoRenew = trialAllowed && hasFreeTrial,
                    duration = parseDuration(phases.first().billingPeriod),
                    iapProduct = iapProduct
            )
        }
    }
}
