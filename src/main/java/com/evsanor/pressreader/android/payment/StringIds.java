package com.evsanor.pressreader.android.payment;

public final class StringIds {
    /**
     * Fixed resource id; it must match the id the resource build assigns.
     */
    public static final int resId = 2131755008;
}
