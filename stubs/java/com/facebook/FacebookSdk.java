// Stand-in for the Facebook SDK core: no Facebook app id or network here, so initializing does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
