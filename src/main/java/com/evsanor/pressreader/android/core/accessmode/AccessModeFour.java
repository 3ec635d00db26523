/*
 * Provides one shared BillingPeriod whose getPeriodCount returns the string resource id
 * StringIds.access_mode_four; the private constructor keeps INSTANCE the only object.
 */
package com.evsanor.pressreader.android.core.accessmode;

import com.evsanor.pressreader.android.StringIds;

public final class AccessModeFour extends BillingPeriod {
    public static final AccessModeFour INSTANCE = new AccessModeFour();
    private static final int code = StringIds.access_mode_four;

    private AccessModeFour() {
        super();
    }

    @Override
    public int getPeriodCount() {
        return code;
    }
}
