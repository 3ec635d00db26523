// Stand-in for the optional social sign-in module (Google/Facebook/... providers, not part of this source): registers no provider.
package com.evsanor.pressreader.android.accounts.thirdparty.di;

import android.content.Context;

import com.evsanor.pressreader.android.auth.ExternalSystemRepository;

public final class SocialSignInComponent {
    private SocialSignInComponent() {
    }

    public static void init(Context context, ExternalSystemRepository repository) {
    }
}
