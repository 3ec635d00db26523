package com.evsanor.pressreader.android.core.hotspot.location;

import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;

/**
 * Watches the device location for the hot zones; the manager registers itself while the server
 * asks for location and the user has not opted out.
 */
public interface GeoFenceClient {
    boolean isAvailable();

    boolean isEnabled();

    boolean isLocationSupported();

    boolean isLocationEnabled();

    void register(HotZoneManager manager);

    void unregister(HotZoneManager manager);
}
