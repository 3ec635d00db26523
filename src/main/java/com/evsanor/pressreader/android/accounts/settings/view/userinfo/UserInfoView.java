/*
 * Contract for a screen that shows a user's info, hides its loading state, supplies a Context, and
 * reacts to retry and completion.
 */
package com.evsanor.pressreader.android.accounts.settings.view.userinfo;

import android.content.Context;

import com.evsanor.pressreader.android.view.model.UserInfo;

public interface UserInfoView {

    Context getContext();

    void showUser(UserInfo userInfo);

    void hideLoading();

    void onRetry();

    void onDone();
}
