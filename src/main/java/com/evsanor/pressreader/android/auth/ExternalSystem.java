/*
 * Contract for a third-party sign-in provider: display resources and text for sign-in and
 * manage-account screens, an id matched against config names, authentication and sign-out with an
 * AuthCallback, forwarding of activity and permission results, and a primary flag the repository
 * sets.
 */
package com.evsanor.pressreader.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.core.Service;

public interface ExternalSystem {

    int getLogoResId();
    String getTitle();
    String getDescription();
    String getSummary(Context context);
    int getSignInTextResId();
    int getSignOutTextResId();
    int getManageTextResId();
    int getErrorResId();
    String getId();
    int getColorResId();
    void authenticate(Activity activity, Service service, boolean silent, String locale, AuthCallback callback);
    void signOut(Activity activity, Service service, AuthCallback callback);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(String permissions[], int[] grantResults);
    void setPrimary(boolean primary);

    interface AuthCallback {}
}
