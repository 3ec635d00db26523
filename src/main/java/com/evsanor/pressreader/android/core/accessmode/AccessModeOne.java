/*
 * Provides one shared BillingPeriod whose getPeriodCount returns the string resource id
 * StringIds.access_mode_one; the private constructor keeps INSTANCE the only object.
 */
package com.evsanor.pressreader.android.core.accessmode;

import com.evsanor.pressreader.android.StringIds;

public final class AccessModeOne extends BillingPeriod {
    public static final AccessModeOne INSTANCE = new AccessModeOne();
    private static final int code = StringIds.access_mode_one;

    private AccessModeOne() {
        super();
    }

    @Override
    public int getPeriodCount() {
        return code;
    }
}
