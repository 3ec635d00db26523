package com.evsanor.pressreader.android.core.accessmode

sealed class BillingPeriod {
    abstract val periodCount: Int

    companion object PeriodFactory {
        /**
         * Any unlisted period falls back to AccessModeTwo, the same as P1M.
         */
        fun fromIsoPeriod(value: String): BillingPeriod = when (value) {
            "P1W" -> AccessModeFour
            "P1M" -> AccessModeTwo
            "P3M" -> AccessModeThree
            "P6M" -> AccessModeOne
            "P1Y" -> AccessModeFive
            else -> AccessModeTwo
        }
    }
}
