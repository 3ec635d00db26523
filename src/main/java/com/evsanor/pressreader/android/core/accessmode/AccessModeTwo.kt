package com.evsanor.pressreader.android.core.accessmode

import com.evsanor.pressreader.android.StringIds

/**
 * periodCount is the StringIds.access_mode_two resource id, not a count.
 */
object AccessModeTwo : BillingPeriod() {
    override val periodCount: Int = StringIds.access_mode_two
}
