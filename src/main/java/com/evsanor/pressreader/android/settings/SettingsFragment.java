/*
 * Assembles the main settings screen, putting each section's builder output in its own category on
 * one root screen. Which categories appear depends on the app config. Hotspot and publisher need a
 * mode that is neither SDK nor simplified SDK, subscription needs the info option, and debug needs
 * the developer flag or the user's debug mode. Reading and subscription go through protected hooks
 * that a subclass can override.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.di.AppContainer;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Read when the preferences are created, so assign it before then; otherwise the reading
     * section receives null.
     */
    public ReadingSettingsFragment.SettingsCallback listener;

    /**
     * Categories appear in the order they are added: general, reading, hotspot, subscription,
     * publisher, debug. Each category goes to X0 on the root before its children are built; keep
     * that order in every block.
     */
    private void addCategories(PreferenceScreen rootSettings) {
        PreferenceCategory general = new PreferenceCategory(getActivity());
        general.setTitle(StringIds.p3);
        general.setIconSpaceReserved(false);
        rootSettings.addPreference(general);
        GeneralSettingsFragment.populatePreferences(getActivity(), general);

        PreferenceCategory reading = new PreferenceCategory(getActivity());
        reading.setTitle(StringIds.u7);
        reading.setIconSpaceReserved(false);
        rootSettings.addPreference(reading);
        addReadingSection(reading, listener);

        // The config is read each time the categories are built, so a change shows only when the
        // preferences are created again.
        AppConfig app = AppContainer.peekInstance().getCoreServices();
        // Both SDK modes drop the hotspot section; the same check guards the publisher block
        // below.
        if (!app.getAppMode().isSdkMode() && !app.getAppMode().isSdkSimplifiedMode()) {
            PreferenceCategory hotSpotCategory = new PreferenceCategory(getActivity());
            hotSpotCategory.setTitle(StringIds.P3);
            hotSpotCategory.setIconSpaceReserved(false);
            rootSettings.addPreference(hotSpotCategory);
            HotspotFragment.addHotspotPreferences(getActivity(), hotSpotCategory);
        }

        if (app.getSettingsOptions().isInfoEnabled()) {
            PreferenceCategory subscription = new PreferenceCategory(getActivity());
            subscription.setTitle(StringIds.V3);
            subscription.setIconSpaceReserved(false);
            rootSettings.addPreference(subscription);
            addSubscriptionSection(subscription);
        }

        if (!app.getAppMode().isSdkMode() && !app.getAppMode().isSdkSimplifiedMode()) {
            PreferenceCategory forPublisher = new PreferenceCategory(getActivity());
            forPublisher.setTitle(StringIds.f3);
            forPublisher.setIconSpaceReserved(false);
            rootSettings.addPreference(forPublisher);
            PublisherFragment.addContactPreference(getActivity(), forPublisher);
        }

        // Either the static developer flag or the stored debug mode is enough. The title is a
        // fixed string, not a resource.
        if (InformationFragment.developerModeEnabled || AppContainer.peekInstance().getUserProvider().isDebugMode()) {
            PreferenceCategory debug = new PreferenceCategory(getActivity());
            debug.setTitle("DEBUG MODE");
            debug.setIconSpaceReserved(false);
            rootSettings.addPreference(debug);
            DebugFragment.addDebugPreferences(getActivity(), debug);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Getting the preference manager.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        // All categories are on the root before setPreferenceScreen, so the screen is complete
        // when it is shown.
        addCategories(root);
        setPreferenceScreen(root);
    }

    /**
     * Override to change the subscription section; by default InformationFragment fills it.
     */
    protected void addSubscriptionSection(PreferenceCategory category) {
        InformationFragment.populatePreferences(getActivity(), category);
    }

    /**
     * Override to change the reading section; by default the callback is passed unchanged to
     * ReadingSettingsFragment.addPreferences.
     */
    protected void addReadingSection(PreferenceCategory category, ReadingSettingsFragment.SettingsCallback listener) {
        ReadingSettingsFragment.addPreferences(getActivity(), category, listener);
    }
}
