/*
 * Re-exports view ids from the com.rani.android R class for onboarding code, covering the account
 * fields and the toolbar parts; each constant holds the same id as the R field it copies.
 */
package com.evsanor.pressreader.android.onboarding;

import com.rani.android.R;

public final class AuthViewIds {
    public static final int content = R.id.content;
    public static final int create_account_view = R.id.create_account_view;
    public static final int email = R.id.email;
    public static final int fields_container = R.id.fields_container;
    public static final int first_name = R.id.first_name;
    public static final int last_name = R.id.last_name;
    public static final int password = R.id.password;
    /**
     * R.id.toolbar and R.id.toolbar_title are also re-exported by the payment ViewIds, so those
     * constants hold the same id values as these.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_action = R.id.toolbar_action;
    public static final int toolbar_close = R.id.toolbar_close;
    public static final int toolbar_options = R.id.toolbar_options;
    public static final int toolbar_title = R.id.toolbar_title;
}
