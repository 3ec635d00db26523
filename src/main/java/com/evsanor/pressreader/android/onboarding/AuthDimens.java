/*
 * Re-exports the dialog_width dimension id from the com.rani.android R class for onboarding code.
 */
package com.evsanor.pressreader.android.onboarding;

import com.rani.android.R;

public final class AuthDimens {
    public static final int dialog_width = R.dimen.dialog_width;
}
