package com.evsanor.pressreader.android.util;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TimezoneHelper {

    private TimezoneHelper() {
    }

    /** The moment the given number of days from now, in epoch milliseconds. */
    public static long daysFromNow(int days) {
        return System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
    }

    /** The device time zone's current offset from UTC in minutes, east positive (UTC+2 gives 120). */
    public static int getOffset() {
        return (int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }
}
