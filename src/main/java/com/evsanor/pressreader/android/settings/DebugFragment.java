/*
 * Builds a debug preference section that can be added to any preference group, either as this
 * fragment's whole screen or inside the main settings list. The debug-mode checkbox gates the
 * server picker. Both a server pick and turning debug mode on run refreshCatalogWithDialog, which
 * resets job and pool state, signs out, activates the default service and preloads every service
 * catalog behind a progress dialog. Other entries clear the hotspot preferences, run typed
 * internal commands, or reset onboarding state and post the new state on the RxBus. Every listener
 * captures the activity and looks up services through AppContainer.peekInstance() each time it
 * fires.
 */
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

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class DebugFragment extends PreferenceFragmentCompat {

    /**
     * The Disposable from subscribe is not kept, so leaving the screen does not cancel the chain.
     * It ends by completion, by error or by the 5000 ms timeout, and each of those ends dismisses
     * the dialog.
     */
    @SuppressLint("CheckResult")
    private static void refreshCatalogWithDialog(Context context) {
        // These three resets run synchronously on the calling thread, before the dialog is shown
        // and before any background work starts.
        AppContainer.peekInstance().getJobQueue().clearPreferences();
        AppContainer.peekInstance().getJobQueue().scheduleCheck();
        PoolHolder.clear();

        final ProgressDialog dialog =
                new ProgressDialog(new ContextThemeWrapper(context, StyleIds.u));
        dialog.setMessage(context.getText(StringIds.P1));
        // Order of the chain: show the dialog on the subscribing thread (the caller's, since there
        // is no subscribeOn), switch to io, sign out, activate and preload there, cap the run at
        // 5000 ms, then dismiss on the main thread.
        Completable.fromAction(dialog::show)
                .observeOn(Schedulers.io())
                .andThen((CompletableSource) emitter -> {
                    AppContainer.peekInstance().getAuthenticator()
                            .signOut(AppContainer.peekInstance().getAccount().getCurrentService(), false);
                    try {
                        // If activation throws, the error goes downstream and the return skips the
                        // preload, so onComplete never follows onError.
                        AppContainer.peekInstance().getAuthenticator().activateDefaultService();
                    }
                    catch (Exception ex) {
                        emitter.onError(ex);
                        return;
                    }
                    // preload service catalogs
                    for (Service service : AppContainer.peekInstance().getAccount().getAllServices()) {
                        // Completion is signalled only after every service's catalog is looked up
                        // or built, so the dialog stays up until all are done or the timeout
                        // fires.
                        CatalogRegistry.getOrCreateCatalog(service, true);
                    }
                    emitter.onComplete();
                })
                .timeout(5000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dialog::dismiss, e -> {
                    Logger.error("DEBUG", e);
                    dialog.dismiss();
                });
    }

    /**
     * The server picker is built first because the checkbox listener captures it, but it is added
     * to the group second.
     */
    public static void addDebugPreferences(final FragmentActivity activity, PreferenceGroup debug) {
        final ListPreference debugServerMode = new ListPreference(activity);
        debugServerMode.setTitle("Service name");
        debugServerMode.setIconSpaceReserved(false);
        // With a key set, the framework also persists the chosen value under it, besides the copy
        // stored through setDebugServerMode in the listener.
        debugServerMode.setKey("debug_mode.server_mode");
        debugServerMode.setSummary(AppContainer.peekInstance().getUserProvider().getDebugServerMode());
        // Entries and values are the same array, so the label picked is the exact string the
        // listener receives and shows as the summary.
        debugServerMode.setEntries(HttpRequestHelper.getServerNames());
        debugServerMode.setEntryValues(HttpRequestHelper.getServerNames());
        debugServerMode.setDefaultValue(AppContainer.peekInstance().getUserProvider().getDebugServerMode());
        debugServerMode.setDialogTitle("Select service");
        debugServerMode.setEnabled(AppContainer.peekInstance().getUserProvider().isDebugMode());
        debugServerMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new name reaches the user provider, the request helper and the server config
                // before the refresh, so the background sign-out and preload run after the switch.
                String s = (String) newValue;
                AppContainer.peekInstance().getUserProvider().setDebugServerMode(s);
                HttpRequestHelper.setServer(s);
                AppContainer.peekInstance().getAppComponent().getServerConfig().selectServer(s);
                refreshCatalogWithDialog(activity);
                preference.setSummary(s);
                return true;
            }
        });

        final CheckBoxPreference debugMode = new CheckBoxPreference(activity);
        debugMode.setTitle("Enable debug mode");
        debugMode.setIconSpaceReserved(false);
        // No key is set, so the framework does not persist this checkbox; its state is seeded from
        // and written to the user provider.
        debugMode.setChecked(AppContainer.peekInstance().getUserProvider().isDebugMode());
        debugMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean debugMode = (Boolean) newValue;
                AppContainer.peekInstance().getUserProvider().setDebugMode(debugMode);
                debugServerMode.setEnabled(debugMode);
                // A new LogcatTree is planted on every change, whether the mode is turned on or
                // off.
                Logger.plant(new LogcatTree(false));
                if (debugMode) {
                    // Turning the mode on restores the saved debug server and refreshes catalogs;
                    // turning it off resets the request helper with no refresh.
                    HttpRequestHelper.setServer(AppContainer.peekInstance().getUserProvider().getDebugServerMode());
                    refreshCatalogWithDialog(activity);
                } else {
                    HttpRequestHelper.resetServer();
                }
                return true;
            }
        });

        debug.addPreference(debugMode);
        debug.addPreference(debugServerMode);

        final Preference resetHotspotTimerBtn = new Preference(activity);
        resetHotspotTimerBtn.setTitle("Reset Hotspot notification timer");
        resetHotspotTimerBtn.setIconSpaceReserved(false);
        resetHotspotTimerBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears every entry in the Hotspot shared preferences, not one timer key. Because
                // apply writes asynchronously, the toast can appear before the write ends.
                AppContainer.peekInstance().getUserProvider().getSharedPreferences("Hotspot").edit().clear().apply();
                Toast.makeText(activity, "Done", 0).show();

                return true;
            }
        });
        debug.addPreference(resetHotspotTimerBtn);

        EditTextPreference internalCommandEditText = new EditTextPreference(activity);
        internalCommandEditText.setTitle("Internal command");
        internalCommandEditText.setIconSpaceReserved(false);
        // The key is used as spelled; with it the framework stores the last accepted command text.
        internalCommandEditText.setKey("debub.last_commmand");
        internalCommandEditText.setOnPreferenceChangeListener((preference, newValue) -> {
            // Commands must match exactly, case and spacing included, except the set form, which
            // checks only the prefix. Unknown text matches no branch but is still toasted and
            // stored.
            String command = String.valueOf(newValue);
            if (command.equals("open device_management")) {
                AppContainer.peekInstance().getThemeHolder()
                        .openPageWithBundle(ScreenNavigator.findNestedRouter(activity), null);
            } else if (command.equals("do reset_activation")) {
                // The sign-out and activation run on io and errors are only logged; unlike
                // refreshCatalogWithDialog, no catalogs are reloaded afterwards.
                Completable.fromAction(() -> {
                            AppContainer.peekInstance().getAuthenticator()
                                    .signOut(AppContainer.peekInstance().getAccount().getCurrentService(), false);
                            AppContainer.peekInstance().getAuthenticator().activateDefaultService();
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> { }, e -> Logger.error("DEBUG", e));
            } else if (command.equals("do crash")) {
                // The exception leaves the listener, so the toast and the return below are
                // skipped.
                throw new RuntimeException();
            } else if (command.startsWith("set")) {
                // Splits on runs of whitespace. For example, 'set subscription_country CA' gives
                // three parts and calls setSubscriptionCountry with CA, and 'set key value' calls
                // putPreferenceFromString with key and value. Words after the third are ignored,
                // and 'setup a b' also lands here.
                String[] parts = command.split("\\s+");
                if (parts.length < 3) {
                    // Fewer than three words: nothing is set.
                } else if (parts[1].equals("subscription_country")) {
                    AppContainer.peekInstance().getUserProvider().setSubscriptionCountry(parts[2]);
                } else {
                    AppContainer.peekInstance().getUserProvider().putPreferenceFromString(parts[1], parts[2]);
                }
            } else if (command.equals("debug_rate")) {
                AppContainer.peekInstance().getUserProvider().markDebugRate();
            } else if (command.equals("do screenlock")) {
                AppContainer.peekInstance().getUserProvider().toggleScreenLock();
            }
            // Any command that does not throw is echoed in a short toast (duration 0), and
            // returning true stores it under the key.
            Toast.makeText(activity, command, 0).show();
            return true;
        });
        debug.addPreference(internalCommandEditText);

        Preference onboardingFullReset = new Preference(activity);
        onboardingFullReset.setTitle("Onboarding: Full reset");
        onboardingFullReset.setIconSpaceReserved(false);
        onboardingFullReset.setOnPreferenceClickListener(preference -> {
            // A full reset also marks first run again and posts state 0 to RxBus subscribers.
            AppContainer.peekInstance().getUserProvider().clearOnboardingState();
            AppContainer.peekInstance().getUserProvider().markAppFirstRun();
            RxBus.getInstance().post(new OnboardingStateEvent(0));
            return true;
        });
        debug.addPreference(onboardingFullReset);

        Preference onboardingResetToSkipped = new Preference(activity);
        onboardingResetToSkipped.setTitle("Onboarding: Reset to skipped");
        onboardingResetToSkipped.setIconSpaceReserved(false);
        onboardingResetToSkipped.setOnPreferenceClickListener(preference -> {
            // Unlike the full reset, first run is not marked here.
            AppContainer.peekInstance().getUserProvider().clearOnboardingState();
            // Reset-to-skipped sets both banner start dates to Long.MIN_VALUE and posts state 2.
            AppContainer.peekInstance().getUserProvider().setStartTrialBannerDate(Long.MIN_VALUE);
            AppContainer.peekInstance().getUserProvider().setStartTryOnboardingBannerDate(Long.MIN_VALUE);
            RxBus.getInstance().post(new OnboardingStateEvent(2));
            return true;
        });
        debug.addPreference(onboardingResetToSkipped);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("Debug");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Getting the preference manager.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        // The entries go straight onto the root screen, with no category around them, before the
        // screen is set.
        addDebugPreferences(getActivity(), root);
        setPreferenceScreen(root);
    }
}
