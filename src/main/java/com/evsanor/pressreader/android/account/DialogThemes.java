/*
 * Re-exposes the style id named resourceId in com.rani.android's R.
 */
package com.evsanor.pressreader.android.account;

import com.rani.android.R;

public final class DialogThemes {
    public static final int resourceId = R.style.resourceId;
}
