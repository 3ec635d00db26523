/*
 * No-op ComponentCallbacks2 that ignores configuration changes, low-memory and trim signals, for
 * use wherever a callback object is required.
 */
package com.evsanor.pressreader.android.view;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public class MemoryCallbacks implements ComponentCallbacks2 {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }

}
