/*
 * Writes a RadioItemLoader into a RadioService's radioRepository field so injection code can
 * supply it.
 */
package com.evsanor.pressreader.android.radio.v2.service;

import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;

public final class RadioServiceBinder {
    public static void inject(RadioService service, RadioItemLoader radioItemLoader) {
        service.radioRepository = radioItemLoader;
    }
}
