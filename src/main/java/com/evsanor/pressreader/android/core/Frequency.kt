/*
 * Lists publication frequencies and turns each one into a localized label, or back from a numeric
 * index.
 */
package com.evsanor.pressreader.android.core

import android.content.Context
import com.evsanor.pressreader.android.StringIds

/**
 * Each constant's declared number equals its position in the enum, so fromIndex(3) returns
 * Monthly(3); adding or reordering constants has to keep the two aligned.
 */
enum class Frequency(value: Int) {
    Daily(0),
    Weekly(1),
    BiWeekly(2),
    Monthly(3),
    BiMonthly(4),
    Quarterly(5),
    HalfYearly(6),
    Yearly(7),
    BiYearly(8),
    Irregular(9),
    OneOff(10),
    Months(11);

    fun toString(context: Context): String {
        // The when covers all twelve constants with no else branch, so a new constant will not
        // compile until it is given a string.
        val frequencyStringId = when (this) {
            Daily -> StringIds.frequency_daily
            Weekly -> StringIds.frequency_weekly
            BiWeekly -> StringIds.frequency_bi_weekly
            Monthly -> StringIds.frequency_monthly
            Months -> StringIds.frequency_months
            BiMonthly -> StringIds.frequency_bi_monthly
            Quarterly -> StringIds.frequency_quarterly
            HalfYearly -> StringIds.frequency_half_yearly
            Yearly -> StringIds.frequency_yearly
            BiYearly -> StringIds.frequency_bi_yearly
            Irregular -> StringIds.frequency_irregular
            OneOff -> StringIds.frequency_one_off
        }
        return context.getString(frequencyStringId)
    }

    companion object {
        fun fromIndex(index: Int): Frequency? {
            val values = values()
            // Any index outside 0 to 11, negative or too large, yields null instead of throwing.
            return if (index >= 0 && index < values.size) values[index] else null
        }
    }
}
