/*
 * Turns ISO 8601 period strings into shared access-mode instances that report a period count.
 */
package com.evsanor.pressreader.android.core.accessmode

abstract class BillingPeriod {
    abstract val periodCount: Int

    companion object PeriodFactory {
        /**
         * Matching is exact, so any other string falls back to the same instance as "P1M".
         */
        fun fromIsoPeriod(value: String): BillingPeriod = when (value) {
            "P1W" -> AccessModeFour.INSTANCE
            "P1M" -> AccessModeTwo.INSTANCE
            "P3M" -> AccessModeThree.INSTANCE
            "P6M" -> AccessModeOne.INSTANCE
            "P1Y" -> AccessModeFive.INSTANCE
            else -> AccessModeTwo.INSTANCE
        }
    }
}
