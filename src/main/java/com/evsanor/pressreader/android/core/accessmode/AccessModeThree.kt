package com.evsanor.pressreader.android.core.accessmode

import com.evsanor.pressreader.android.StringIds

/**
 * periodCount is the StringIds.access_mode_three resource id, not a count.
 */
object AccessModeThree : BillingPeriod() {
    override val periodCount: Int = StringIds.access_mode_three
}
