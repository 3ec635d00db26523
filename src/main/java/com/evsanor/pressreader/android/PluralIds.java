/*
 * Re-exposes the day and month period plural ids from com.rani.android's R.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class PluralIds {
    public static final int period_days = R.plurals.period_days;
    public static final int period_months = R.plurals.period_months;
}
