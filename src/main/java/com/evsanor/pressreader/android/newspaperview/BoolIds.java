/*
 * Exposes the app's isTablet boolean resource ID to the newspaper view package.
 */
package com.evsanor.pressreader.android.newspaperview;

import com.rani.android.R;

public final class BoolIds {
    public static final int isTablet = R.bool.isTablet;
}
