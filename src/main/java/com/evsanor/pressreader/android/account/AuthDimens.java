/*
 * Re-exposes the dialogWidth dimension resource id for the account screens.
 */
package com.evsanor.pressreader.android.account;

import com.rani.android.R;

public final class AuthDimens {
    public static final int dialogWidth = R.dimen.dialogWidth;
}
