package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.q;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;

public class PublisherFragment extends PreferenceFragmentCompat {

    /**
     * The summary formats g3 with two arguments: the string for StringIds.l and the mailto anchor.
     * It is rendered from HTML so the address appears as a link. Unlike the hotspot contact, no Q0
     * call is made here.
     */
    public static void addContactPreference(final FragmentActivity activity, PreferenceGroup group) {
        Preference contactEmail;
        contactEmail = new Preference(activity);
        final String email = AppContainer.peekInstance().getAppContext().getString(StringIds.p7);
        final String anchor = "<a href=\"mailto:"+email+"\">";
        String contactTitle = AppContainer.peekInstance().getAppContext().getString(
                StringIds.g3,
                AppContainer.peekInstance().getAppContext().getString(StringIds.l),
                anchor + email + "</a>");
        contactEmail.G0(false);
        contactEmail.O0(Html.fromHtml(contactTitle));
        // Any exception while starting the mail intent is printed and dropped; the click is still
        // reported as handled.
        contactEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    q.c(activity)
                            .f(new String[]{email})
                            .i("message/rfc822")
                            .j();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        group.X0(contactEmail);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The standalone screen passes the name "ForPublisher".
        AppContainer.peekInstance().getPermissionsAdapter().u(getActivity(), "ForPublisher");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen root = k().a(getActivity());
        // Fills the root directly, with no category around the entry.
        addContactPreference(getActivity(), root);
        v(root);
    }
}
