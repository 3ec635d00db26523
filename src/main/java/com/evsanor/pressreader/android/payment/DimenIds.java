/*
 * Exposes a single int constant, resId, to the payment package.
 */
package com.evsanor.pressreader.android.payment;

public final class DimenIds {

    public static final int resId = 2131165426;
}
