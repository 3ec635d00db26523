/*
 * Re-exports the dialog_theme style id from the com.rani.android R class for onboarding code.
 */
package com.evsanor.pressreader.android.onboarding;

import com.rani.android.R;

public final class AuthStyles {
    public static final int dialog_theme = R.style.dialog_theme;
}
