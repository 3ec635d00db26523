/*
 * Optional premium product id with trial eligibility; both default to absent or false.
 */
package com.evsanor.pressreader.android.core.accessmode

data class PremiumProductInfo(
        val premiumProductId: String? = null,
        val isTrialEligible: Boolean = false
)
