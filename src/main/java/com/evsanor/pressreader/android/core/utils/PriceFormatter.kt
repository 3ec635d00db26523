/*
 * Puts the currency before the price with two decimals in the default locale, e.g. 3.5 and "$"
 * give "$3.50", or "$3,50" where a comma is the decimal mark.
 */
package com.evsanor.pressreader.android.core.utils

import java.util.Locale

object PriceFormatter {
    fun formatPrice(price: Float, currency: String) =
        String.format(
            Locale.getDefault(),
            "%s%.2f",
            currency,
            price
        )
}
