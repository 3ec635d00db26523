/*
 * Maps short names to color resource ids from R. Each value is an id, not a color, so it must be
 * resolved through Resources before drawing.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

public final class AuthConstants {
    public static final int base = R.color.base;
    public static final int error = R.color.error;
    public static final int highlightColor = R.color.highlightColor;
    public static final int labelColor = R.color.labelColor;
    public static final int labelFocusedColor = R.color.labelFocusedColor;
    public static final int linkColor = R.color.linkColor;
    public static final int manageTrialTextColor = R.color.manageTrialTextColor;
    public static final int shadowColor = R.color.shadowColor;
}
