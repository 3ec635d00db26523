/*
 * Re-exposes the isTablet boolean resource id for the account screens.
 */
package com.evsanor.pressreader.android.account;

import com.rani.android.R;

public final class AuthBools {
    public static final int isTablet = R.bool.isTablet;
}
