/*
 * Builds the hotspot settings section: a hot-zone switch, a geofence switch that is shown only
 * when the manager has a geofence client, and a contact email entry. The hot-zone switch sends its
 * new value to HotzoneApi and then refreshes the manager's hotspot status. If that fails, the
 * switch reverts, and either way the geofence switch's enabled state is then updated from the
 * manager. The geofence switch hands its changes to HotspotToggleListener. The section is used
 * both on this fragment's own screen and inside the main settings list.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.ShareCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.net.HotzoneApi;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class HotspotFragment extends PreferenceFragmentCompat {
    public static void addHotspotPreferences(final Activity activity, PreferenceGroup hotSpot) {
        // Created even when it is never added, because the hot-zone listener always calls
        // setEnabled on it.
        final CheckBoxPreference toggle = new CheckBoxPreference(activity);
        final CheckBoxPreference hotzoneToggle = new CheckBoxPreference(activity);
        hotzoneToggle.setTitle(StringIds.I3);
        hotzoneToggle.setIconSpaceReserved(false);
        hotzoneToggle.setSummary(StringIds.J3);

        final HotZoneManager manager = AppContainer.peekInstance().getNetworkProvider();
        hotzoneToggle.setChecked(manager.isHotzoneEnabled());

        hotzoneToggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final ProgressDialog dialog = AppContainer.peekInstance().getCacheProvider().createProgressDialog(activity,
                        "", activity.getString(StringIds.P1), true, true, null);
                // Returning true below keeps the new state at once, while the remote call finishes
                // later. On error the switch is set to the opposite of newValue. onErrorComplete
                // turns the failure into completion, so the dialog is dismissed and the geofence
                // switch is updated on both paths.
                HotzoneApi.setHotzoneStatus((Boolean) newValue)
                        .andThen(Completable.fromAction(new Action() {
                            @Override
                            public void run() {
                                manager.fetchHotspotStatus();
                            }
                        }))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                hotzoneToggle.setChecked(!(Boolean) newValue);
                            }
                        })
                        .onErrorComplete()
                        .subscribe(new Action() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Read back from the manager after fetchHotspotStatus, not taken
                                // from newValue.
                                final Boolean enabled = manager.isHotzoneEnabled();
                                toggle.setEnabled(enabled);
                            }
                        });
                return true;
            }
        });

        hotSpot.addPreference(hotzoneToggle);

        if (manager.hasGeoFenceClient()) {
            toggle.setTitle(StringIds.q8);
            toggle.setIconSpaceReserved(false);
            toggle.setSummary(StringIds.r8);

            // Checked only when location is not opted out and geofencing is usable; enabled only
            // while hot zones are on.
            toggle.setChecked(!manager.isLocationOptedOut() && manager.isGeoFenceUsable());

            toggle.setEnabled(manager.isHotzoneEnabled());

            toggle.setOnPreferenceChangeListener(new HotspotToggleListener(manager, activity, toggle));

            hotSpot.addPreference(toggle);
        }

        Preference contactEmail = new Preference(activity);
        final String email = AppContainer.peekInstance().getAppContext().getString(StringIds.K3);
        // For an address E, the summary is the d3 text, a space, and then an HTML link whose
        // mailto target and visible text are both E, which Html.fromHtml renders.
        final String anchor = "<a href=\"mailto:"+email+"\">";
        String contactTitle = AppContainer.peekInstance().getAppContext().getString(StringIds.d3) + " " + anchor + email + "</a>";
        contactEmail.setTitle(StringIds.e3);
        contactEmail.setIconSpaceReserved(false);
        contactEmail.setSummary(Html.fromHtml(contactTitle));
        contactEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Opens a chooser for message/rfc822 with E as recipient. Any exception is
                    // printed and swallowed, and the click still counts as handled.
                    ShareCompat.IntentBuilder.from(activity)
                    .setEmailTo(new String[]{email})
                    .setType("message/rfc822")
                    .startChooser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                 return true;
            }
        });
        hotSpot.addPreference(contactEmail);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("HotSpot");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        addHotspotPreferences(getActivity(), root);
        setPreferenceScreen(root);
    }
}
