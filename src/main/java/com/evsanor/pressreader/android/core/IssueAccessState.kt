/*
 * Holds one issue's access data: a key, its bundle products, trial flags, a status code and an
 * expiry date. Derived properties combine these into a yes/no availability answer. Active products
 * decide expiry when there are any, and trial fields decide it otherwise.
 */
package com.evsanor.pressreader.android.core

import com.evsanor.pressreader.android.core.catalog.bundles.BundleItem
import com.evsanor.pressreader.android.di.AppContainer
import java.util.Date

class IssueAccessState {
    var issueId: String? = null
        set
    var key: String? = null
        set(value) {
            // A null key gives the suffix "0000". A hash string shorter than four characters, such
            // as "-5", is kept whole.
            field = value
            // keeps the last four digits of the key's hash code
            keySuffix = value?.hashCode()?.toString()
                    ?.takeLast(4) ?: "0000"
        }
    var products: List<BundleItem> = ArrayList()
    var premium = false
        set
    var trialEligible = false
    var trial = false
        set
    var status: Int = 0
        set
    var duration: Int = 0
        set
    var expiryDate: Date? = null
        set
    var subscribed = false
        set

    var promo = false
    var accessible = false
    var label: String? = null

    var currencyCode: String? = null
    var countryCode: String? = null
    var userName: String? = null
    var language: String? = null
    var defaultRegion: String? = null
    private var keySuffix: String? = null

    val isActive: Boolean
        get() = status == 1

    val activeProducts: List<BundleItem>
        get() = products.filter { it.isActive }

    val hasActiveProducts: Boolean
        get() = activeProducts.isNotEmpty()

    val hasAccess: Boolean
        get() = hasActiveProducts || trialEligible

    /**
     * This is always false unless status is 1, whatever the product dates are.
     */
    private val hasUnexpiredProduct: Boolean
        get() = if (isActive) {
            activeProducts.any { it.expirationDate > System.currentTimeMillis() }
        } else false

    /**
     * Region code, or [defaultRegion] when none is set
     */
    val region: String?
        get() {
            // The user provider's subscription country wins, and defaultRegion is used only when
            // that country is null.
            val r = AppContainer.peekInstance().userProvider.subscriptionCountry
            return r ?: defaultRegion
        }

    /**
     * All three must hold: status 1, an active product or trial eligibility, and not expired.
     */
    fun isAvailable(): Boolean = isActive && hasAccess && !isExpired

    /**
     * With active products, the issue is expired unless one of them expires after now. With status
     * 0, that rule makes it expired even with products. With only trial eligibility, it is expired
     * if the expiry date is now or earlier, or if duration is 0.
     */
    val isExpired: Boolean get() {
            val exp = expiryDate
            return when {
                hasActiveProducts -> !hasUnexpiredProduct
                trialEligible -> (exp != null && exp.time <= System.currentTimeMillis()) || duration == 0
                else -> false
            }
        }

}
