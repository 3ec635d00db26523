package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.di.AppContainer;

/**
 * Adds reading preferences to any group, so they can also be embedded outside this fragment. Each
 * item is added only if its visibility flag is on.
 */
public class ReadingSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Must be set before onCreatePreferences runs. Its value is captured there and passed to the
     * reset item, so assigning it later has no effect.
     */
    public SettingsCallback callback;

    public static void addPreferences(final FragmentActivity activity, final PreferenceGroup group, SettingsCallback callback) {
        AppConfig config = AppContainer.peekInstance().getCoreServices();

        CheckBoxPreference tts = new CheckBoxPreference(activity);
        tts.setTitle(StringIds.tts_title);
        tts.setIconSpaceReserved(false);
        tts.setSummary(StringIds.tts_summary);
        tts.setChecked(AppContainer.peekInstance().getUserProvider().isUseLocalTts());
        // Returning true lets the checkbox take the new value. The same value is also written to
        // the user provider.
        tts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppContainer.peekInstance().getUserProvider().setUseLocalTts((Boolean) newValue);
                return true;
            }
        });

        if (config.getSettingsOptions().isLocalTTSAvailable()) {
            group.addPreference(tts);
        }

        if (config.getSettingsOptions().isFullscreenHighlightsEnabled()) {
            CheckBoxPreference highlight = new CheckBoxPreference(activity);
            highlight.setTitle(StringIds.highlight_title);
            highlight.setIconSpaceReserved(false);
            highlight.setSummary(StringIds.highlight_summary);
            highlight.setChecked(AppContainer.peekInstance().getUserProvider().isShowHighlightFullScreen());
            highlight.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppContainer.peekInstance().getUserProvider().setShowHighlightFullScreen((Boolean) newValue);
                    return true;
                }
            });
            group.addPreference(highlight);
        }

        // The item needs both flags: visible and supported. If either is false, no autoscroll item
        // is created.
        if (config.getSettingsOptions().isAutoscrollVisible() && config.getSettingsOptions().isAutoscrollSupported()) {
            CheckBoxPreference autoscroll = new CheckBoxPreference(activity);
            autoscroll.setTitle(StringIds.autoscroll_title);
            autoscroll.setIconSpaceReserved(false);
            autoscroll.setSummary(StringIds.autoscroll_summary);
            autoscroll.setChecked(AppContainer.peekInstance().getUserProvider().isAutoscrollEnabled());
            autoscroll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppContainer.peekInstance().getUserProvider().setAutoscrollEnabled((Boolean) newValue);
                    return true;
                }
            });
            group.addPreference(autoscroll);
        }

        // Like tts, this is always built but added only when muted is visible.
        CheckBoxPreference muted = new CheckBoxPreference(activity);
        muted.setTitle(StringIds.muted_title);
        muted.setIconSpaceReserved(false);
        muted.setSummary(StringIds.muted_summary);
        muted.setChecked(AppContainer.peekInstance().getUserProvider().isMuted());
        muted.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppContainer.peekInstance().getUserProvider().setMuted((Boolean) newValue);
                return true;
            }
        });

        if (config.getSettingsOptions().isMutedVisible()) {
            group.addPreference(muted);
        }

        // Always built; added only when delivery alerts are visible.
        CheckBoxPreference deliveryAlerts = new CheckBoxPreference(activity);
        deliveryAlerts.setTitle(StringIds.delivery_alerts_title);
        deliveryAlerts.setIconSpaceReserved(false);
        deliveryAlerts.setSummary(StringIds.delivery_alerts_summary);
        deliveryAlerts.setChecked(AppContainer.peekInstance().getUserProvider().isDeliveryAlertsEnabled());
        deliveryAlerts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppContainer.peekInstance().getUserProvider().setDeliveryAlertsEnabled((Boolean) newValue);
                return true;
            }
        });

        if (config.getSettingsOptions().isDeliveryAlertsVisible()) {
            group.addPreference(deliveryAlerts);
        }

        if (config.getSettingsOptions().isPostponeSleepEnabled()) {
            addPostponeSleepPreference(activity, group);
        }

        // This flag comes from remote config, not from the core settings options the other items
        // use.
        if (AppContainer.peekInstance().getRemoteConfig().isEnabled().getValue()) {
            addResetPreference(activity, group, callback);
        }
    }

    private static void addResetPreference(final Activity activity, final PreferenceGroup group, SettingsCallback callback) {
        Preference preference = new Preference(activity);
        preference.setTitle(StringIds.reset_title);
        preference.setIconSpaceReserved(false);
        preference.setSummary(StringIds.reset_summary);
        // The callback is called at click time, so it must not be null when the reset item exists.
        preference.setOnPreferenceClickListener(pref -> {
            callback.onResetClicked();
            return true;
        });
        group.addPreference(preference);
    }

    protected static void addPostponeSleepPreference(final Activity activity, final PreferenceGroup group) {
        Preference preference = new Preference(activity);
        preference.setTitle(StringIds.POSTPONE_SLEEP);
        preference.setIconSpaceReserved(false);
        // The summary shows the label at the current postpone index, which must lie inside the
        // labels array. Concatenating with "" turns a null title into the text "null".
        preference.setSummary("" + AppContainer.peekInstance().getUserProvider().getPostponeLabels()[AppContainer.peekInstance().getUserProvider().getPostponeIndex()]);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference pref) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.AlertDialogTheme);
                builder.setTitle(StringIds.POSTPONE_SLEEP);

                // The current postpone index marks the preselected choice.
                builder.setSingleChoiceItems(AppContainer.peekInstance().getUserProvider().getPostponeLabels(), AppContainer.peekInstance().getUserProvider().getPostponeIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first, so the dialog closes even if applying the choice
                        // throws.
                        dialog.dismiss();
                        AppContainer.peekInstance().getUserProvider().setPostponeSleep(AppSettings.POSTPONE_DELAYS_MS[which]);
                        // The summary is read back from the provider after the change, not taken
                        // from which, so it shows the index the provider ended up with.
                        pref.setSummary("" + AppContainer.peekInstance().getUserProvider().getPostponeLabels()[AppContainer.peekInstance().getUserProvider().getPostponeIndex()]);
                    }
                });

                builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return true;
            }
        });
        group.addPreference(preference);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tracks the screen on every attach, including reattach after recreation.
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("Reading");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        // Uses the callback field's value at this moment.
        addPreferences(getActivity(), root, callback);
        setPreferenceScreen(root);
    }

    public interface SettingsCallback {
        void onResetClicked();
    }
}
