/*
 * Builds the publisher contact section. It is a single preference whose summary holds a mailto
 * link and whose click opens an email chooser, shown either on its own screen or inside the main
 * settings list.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;

public class PublisherFragment extends PreferenceFragmentCompat {

    /**
     * Adds one preference to the group; unlike the hotspot contact entry, it gets only a summary
     * and no title.
     */
    public static void addContactPreference(final FragmentActivity activity, PreferenceGroup group) {
        Preference contactEmail;
        contactEmail = new Preference(activity);
        final String email = AppContainer.peekInstance().getAppContext().getString(StringIds.p7);
        final String anchor = "<a href=\"mailto:"+email+"\">";
        // String g3 is formatted with two arguments, string l and the HTML anchor. For an address
        // E, the second argument is a link with E as both target and text.
        String contactTitle = AppContainer.peekInstance().getAppContext().getString(
                StringIds.g3,
                AppContainer.peekInstance().getAppContext().getString(StringIds.l),
                anchor + email + "</a>");
        contactEmail.setIconSpaceReserved(false);
        contactEmail.setSummary(Html.fromHtml(contactTitle));
        contactEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Any exception from building or starting the chooser is printed and dropped,
                    // and the click is still reported as handled.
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
        group.addPreference(contactEmail);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reports ForPublisher to trackScreen each time the fragment attaches.
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("ForPublisher");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        addContactPreference(getActivity(), root);
        setPreferenceScreen(root);
    }
}
