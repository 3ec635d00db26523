/*
 * Exposes the player's date format string resource id as a constant.
 */
package com.evsanor.pressreader.android.radio;

import com.rani.android.R;

public final class PlayerStrings {
    public static final int DATE_FORMAT = R.string.DATE_FORMAT;
}
