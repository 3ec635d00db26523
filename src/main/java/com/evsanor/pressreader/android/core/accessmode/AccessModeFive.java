/*
 * Provides one shared BillingPeriod whose getPeriodCount returns the string resource id
 * StringIds.access_mode_five; the private constructor keeps INSTANCE the only object.
 */
package com.evsanor.pressreader.android.core.accessmode;

import com.evsanor.pressreader.android.StringIds;

public final class AccessModeFive extends BillingPeriod {
    public static final AccessModeFive INSTANCE = new AccessModeFive();
    private static final int code = StringIds.access_mode_five;

    private AccessModeFive() {
        super();
    }

    @Override
    public int getPeriodCount() {
        return code;
    }
}
