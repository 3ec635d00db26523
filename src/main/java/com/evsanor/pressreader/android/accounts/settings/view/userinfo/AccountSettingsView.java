/*
 * Contract for an account settings screen that supplies a Context and is told when it is done.
 */
package com.evsanor.pressreader.android.accounts.settings.view.userinfo;

import android.content.Context;

public interface AccountSettingsView  {

    void onDone();

    Context getContext();

}
