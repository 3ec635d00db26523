/*
 * Re-exposes the dialogTheme style id for the account screens.
 */
package com.evsanor.pressreader.android.account;

import com.rani.android.R;

public final class AuthStyles {
    public static final int dialogTheme = R.style.dialogTheme;
}
