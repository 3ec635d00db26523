/*
 * A single instance supplies PendingIntent mutability flags. Each flag is 0 on Android versions
 * that lack it, so callers can OR it into other flags without their own version check.
 */
package com.evsanor.pressreader.android.core.utils;

import android.app.PendingIntent;
import android.os.Build;

public final class PendingIntentFlags {

    public final static PendingIntentFlags INSTANCE = new PendingIntentFlags();

    private PendingIntentFlags() {}

    /**
     * Returns either PendingIntent.FLAG_IMMUTABLE (for API 23+) or 0.
     */
    public final int getImmutableFlag() {
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        return flag;
    }

    /**
     * Returns either PendingIntent.FLAG_MUTABLE (for API 31+) or 0.
     */
    public final int getMutableFlag() {
        int flag = 0;
        // Below API 31 no bits are added, which leaves the system's default mutability in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }
        return flag;
    }
}
