// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not served): this machine has no Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public void setDefaultNotificationChannelId(Context context, String channelId) {
    }
}
