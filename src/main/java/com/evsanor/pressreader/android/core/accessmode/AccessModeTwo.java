/*
 * Provides one shared BillingPeriod whose getPeriodCount returns the string resource id
 * StringIds.access_mode_two; the private constructor keeps INSTANCE the only object.
 */
package com.evsanor.pressreader.android.core.accessmode;

import com.evsanor.pressreader.android.StringIds;

public final class AccessModeTwo extends BillingPeriod {
    public static final AccessModeTwo INSTANCE = new AccessModeTwo();
    private static final int code = StringIds.access_mode_two;

    private AccessModeTwo() {
        super();
    }

    @Override
    public int getPeriodCount() {
        return code;
    }
}
