/*
 * Re-exports the id of the raw resource registration_config from the com.rani.android R class for
 * onboarding code.
 */
package com.evsanor.pressreader.android.onboarding;

import com.rani.android.R;

public final class AuthXmlIds {
    public static final int registration_config = R.raw.registration_config;
}
