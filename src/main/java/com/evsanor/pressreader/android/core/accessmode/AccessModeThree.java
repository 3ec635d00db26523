/*
 * Provides one shared BillingPeriod whose getPeriodCount returns the string resource id
 * StringIds.access_mode_three; the private constructor keeps INSTANCE the only object.
 */
package com.evsanor.pressreader.android.core.accessmode;

import com.evsanor.pressreader.android.StringIds;

public final class AccessModeThree extends BillingPeriod {
    public static final AccessModeThree INSTANCE = new AccessModeThree();
    private static final int code = StringIds.access_mode_three;

    private AccessModeThree() {
        super();
    }

    @Override
    public int getPeriodCount() {
        return code;
    }
}
