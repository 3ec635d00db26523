/*
 * Reacts to the geofence checkbox. It keeps the manager, activity and checkbox in package-visible
 * fields so that the HotspotToggleRefresh passed to ensureLocationPermission can set the checkbox
 * later.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;

class HotspotToggleListener implements Preference.OnPreferenceChangeListener {
    final Activity activity;

    final CheckBoxPreference toggle;

    final HotZoneManager manager;

    HotspotToggleListener(HotZoneManager manager, Activity activity, CheckBoxPreference toggle) {
        this.manager = manager;
        this.activity = activity;
        this.toggle = toggle;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean geoEnabled = (Boolean) newValue;

        // Turning on clears the location opt-out and then requests the location permission with
        // code 22001. Turning off only sets the opt-out.
        if (geoEnabled) {
            manager.setLocationOptedOut(false);
            manager.ensureLocationPermission(
                    activity,
                    22001,
                    new HotspotToggleRefresh(this));
        } else {
            manager.setLocationOptedOut(true);
        }

        // Returns true for both values, so the checkbox takes the new state at once; the refresh
        // may later overwrite it.
        return true;
    }
}
