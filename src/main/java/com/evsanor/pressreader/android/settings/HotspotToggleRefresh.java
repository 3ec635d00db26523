/*
 * Recomputes the geofence checkbox from the listener's manager: checked only when location is not
 * opted out and geofencing is usable.
 */
package com.evsanor.pressreader.android.settings;

class HotspotToggleRefresh implements Runnable {
    final HotspotToggleListener listener;

    HotspotToggleRefresh(HotspotToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.toggle.setChecked(!listener.manager.isLocationOptedOut() && listener.manager.isGeoFenceUsable());
    }
}
