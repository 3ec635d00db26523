package com.evsanor.pressreader.android.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry;
import com.evsanor.pressreader.android.core.log.LogcatTree;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PoolHolder;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import g.b.b;
import g.b.d0.b.a;

import java.util.concurrent.TimeUnit;

/**
 * Debug-only entries. addDebugPreferences is also called by SettingsFragment to put the same
 * entries on the main screen.
 */
public class DebugFragment extends PreferenceFragmentCompat {

    /**
     * Runs after the server changes. The job queue and PoolHolder are cleared first.
     * Authentication and the catalog preload run only after the dialog has been shown.
     */
    @SuppressLint("CheckResult")
    private static void refreshCatalogWithDialog(Context context) {
        AppContainer.peekInstance().getJobQueue().f();
        AppContainer.peekInstance().getJobQueue().b();
        PoolHolder.clear();

        final ProgressDialog dialog =
                new ProgressDialog(new ContextThemeWrapper(context, StyleIds.u));
        dialog.setMessage(context.getText(StringIds.P1));
        b.s(dialog::show)
                .z(g.b.k0.a.c())
                .b(emitter -> {
                    AppContainer.peekInstance().getAuthenticator()
                            .h(AppContainer.peekInstance().getAccount().k(), false);
                    try {
                        AppContainer.peekInstance().getAuthenticator().a();
                    }
                    catch (Exception ex) {
                        emitter.a(ex);
                    }
                    // preload service catalogs
                    for (Service service : AppContainer.peekInstance().getAccount().l()) {
                        CatalogRegistry.getOrCreateCatalog(service, true);
                    }
                })
                .I(5000L, TimeUnit.MILLISECONDS)
                .H(a.a())
                .F(dialog::dismiss, e -> {
                    Logger.c("DEBUG", e);
                    dialog.dismiss();
                });
    }

    public static void addDebugPreferences(final FragmentActivity activity, PreferenceGroup debug) {
        final ListPreference debugServerMode = new ListPreference(activity);
        debugServerMode.R0("Service name");
        debugServerMode.G0(false);
        debugServerMode.H0("debug_mode.server_mode");
        debugServerMode.O0(AppContainer.peekInstance().getUserProvider().t());
        debugServerMode.k1(HttpRequestHelper.getServerNames());
        debugServerMode.l1(HttpRequestHelper.getServerNames());
        debugServerMode.B0(AppContainer.peekInstance().getUserProvider().t());
        debugServerMode.d1("Select service");
        // C0 receives the same debug flag that the checkbox below passes at each change, so the
        // two entries stay in step.
        debugServerMode.C0(AppContainer.peekInstance().getUserProvider().X());
        debugServerMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored name is set first. The catalog refresh runs after setServer, so it
                // starts with the new server already selected.
                String s = (String) newValue;
                AppContainer.peekInstance().getUserProvider().Q0(s);
                HttpRequestHelper.setServer(s);
                AppContainer.peekInstance().getAppComponent().s().e(s);
                refreshCatalogWithDialog(activity);
                preference.O0(s);
                // Returning true lets the preference keep the chosen value.
                return true;
            }
        });

        final CheckBoxPreference debugMode = new CheckBoxPreference(activity);
        debugMode.R0("Enable debug mode");
        debugMode.G0(false);
        debugMode.Y0(AppContainer.peekInstance().getUserProvider().X());
        debugMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean debugMode = (Boolean) newValue;
                AppContainer.peekInstance().getUserProvider().P0(debugMode);
                debugServerMode.C0(debugMode);
                // A new LogcatTree goes to Logger on every change, whether debug mode is turned on
                // or off.
                Logger.g(new LogcatTree(false));
                // Turning on reapplies the stored server name and refreshes the catalogs. Turning
                // off only resets HttpRequestHelper and does no refresh.
                if (debugMode) {
                    HttpRequestHelper.setServer(AppContainer.peekInstance().getUserProvider().t());
                    refreshCatalogWithDialog(activity);
                } else {
                    HttpRequestHelper.resetServer();
                }
                return true;
            }
        });

        debug.X0(debugMode);
        debug.X0(debugServerMode);

        final Preference resetHotspotTimerBtn = new Preference(activity);
        resetHotspotTimerBtn.R0("Reset Hotspot notification timer");
        resetHotspotTimerBtn.G0(false);
        resetHotspotTimerBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears every entry in the "Hotspot" store. apply() writes in the background, so
                // the toast can appear before the write finishes.
                AppContainer.peekInstance().getUserProvider().s("Hotspot").edit().clear().apply();
                Toast.makeText(activity, "Done", 0).show();

                return true;
            }
        });
        debug.X0(resetHotspotTimerBtn);

        EditTextPreference internalCommandEditText = new EditTextPreference(activity);
        internalCommandEditText.R0("Internal command");
        internalCommandEditText.G0(false);
        internalCommandEditText.H0("debub.last_commmand");
        // Commands are matched exactly, except the ones starting with "set". Unmatched text
        // changes nothing and is only echoed.
        internalCommandEditText.setOnPreferenceChangeListener((preference, newValue) -> {
            String command = String.valueOf(newValue);
            if (command.equals("open device_management")) {
                AppContainer.peekInstance().getThemeHolder()
                        .g0(ScreenNavigator.findNestedRouter(activity), null);
            } else if (command.equals("do reset_activation")) {
                b.s(() -> {
                            AppContainer.peekInstance().getAuthenticator()
                                    .h(AppContainer.peekInstance().getAccount().k(), false);
                            AppContainer.peekInstance().getAuthenticator().a();
                        })
                        .H(g.b.k0.a.c())
                        .D();
            } else if (command.equals("do crash")) {
                // Crashes on purpose, from inside the change listener.
                throw new RuntimeException();
            } else if (command.startsWith("set")) {
                // Splitting on runs of whitespace: "set foo  bar" gives ["set", "foo", "bar"].
                // Words after the third are ignored. The key subscription_country goes to v1, and
                // any other key goes to E1 with its value.
                String[] parts = command.split("\\s+");
                if (parts[1].equals("subscription_country")) {
                    AppContainer.peekInstance().getUserProvider().v1(parts[2]);
                } else {
                    AppContainer.peekInstance().getUserProvider().E1(parts[1], parts[2]);
                }
            } else if (command.equals("debug_rate")) {
                AppContainer.peekInstance().getUserProvider().l();
            } else if (command.equals("do screenlock")) {
                AppContainer.peekInstance().getUserProvider().h1();
            }
            // Every command, matched or not, is echoed in a short toast (duration 0).
            Toast.makeText(activity, command, 0).show();
            return true;
        });
        debug.X0(internalCommandEditText);

        Preference onboardingFullReset = new Preference(activity);
        onboardingFullReset.R0("Onboarding: Full reset");
        onboardingFullReset.G0(false);
        onboardingFullReset.setOnPreferenceClickListener(preference -> {
            // Both onboarding resets call A0 first. A full reset posts state 0.
            AppContainer.peekInstance().getUserProvider().A0();
            AppContainer.peekInstance().getUserProvider().H1();
            RxBus.getInstance().post(new OnboardingStateEvent(0));
            return true;
        });
        debug.X0(onboardingFullReset);

        Preference onboardingResetToSkipped = new Preference(activity);
        onboardingResetToSkipped.R0("Onboarding: Reset to skipped");
        onboardingResetToSkipped.G0(false);
        onboardingResetToSkipped.setOnPreferenceClickListener(preference -> {
            AppContainer.peekInstance().getUserProvider().A0();
            // Reset-to-skipped sets q1 and p1 to Long.MIN_VALUE and posts state 2.
            AppContainer.peekInstance().getUserProvider().q1(Long.MIN_VALUE);
            AppContainer.peekInstance().getUserProvider().p1(Long.MIN_VALUE);
            RxBus.getInstance().post(new OnboardingStateEvent(2));
            return true;
        });
        debug.X0(onboardingResetToSkipped);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This standalone screen passes the name "Debug".
        AppContainer.peekInstance().getPermissionsAdapter().u(getActivity(), "Debug");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Getting the preference manager.
        PreferenceScreen root = k().a(getActivity());
        // Fills the root directly, with no category around the entries.
        addDebugPreferences(getActivity(), root);
        v(root);
    }
}
