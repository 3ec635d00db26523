package com.evsanor.pressreader.android.core.hotspot.location;

import android.content.Context;
import android.location.LocationManager;

import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;

/**
 * The geofence client on the platform's LocationManager: available where the device has a
 * location service, enabled while a location provider is on. It keeps the manager that is
 * registered; hot zone fences are not set up here.
 */
public class LocationGeoFenceClient implements GeoFenceClient {
    private final LocationManager locationManager;
    private HotZoneManager registered;

    public LocationGeoFenceClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isAvailable() {
        return locationManager != null;
    }

    @Override
    public boolean isEnabled() {
        return isLocationSupported() && isLocationEnabled();
    }

    @Override
    public boolean isLocationSupported() {
        return locationManager != null && !locationManager.getAllProviders().isEmpty();
    }

    @Override
    public boolean isLocationEnabled() {
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public void register(HotZoneManager manager) {
        registered = manager;
    }

    @Override
    public void unregister(HotZoneManager manager) {
        if (registered == manager) {
            registered = null;
        }
    }
}
