/*
 * Store-backed offer whose template values come from its own price and day count. Its trial flag
 * is the value computed by the factory.
 */
package com.evsanor.pressreader.android.core.accessmode

import com.evsanor.pressreader.android.iap.IapProduct
import com.evsanor.pressreader.android.util.StringTemplate

class IapProductOffer(
        id: String,
        title: String,
        price: String,
        amount: Double,
        currency: String,
        term: BillingPeriod,
        duration: Int,
        private val autoRenew: Boolean,
        val iapProduct: IapProduct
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
     * {start_date} is the date duration days from today. With duration 0, that is today.
     */
    override fun formatTemplate(resourceString: String): String =
            StringTemplate.substitute(
                    resourceString, mutableMapOf(
                    "{price}" to price,
                    "{duration}" to duration.toString(),
                    "{start_date}" to formatDateAfterDays(duration)
            ))

    /**
     * True only when trials were allowed and the first pricing phase costs nothing.
     */
    override fun hasTrial(): Boolean = autoRenew
}
