/*
 * Re-exposes the toolbar, content container and menu container view ids from com.rani.android's R.
 */
package com.evsanor.pressreader.android.account;

import com.rani.android.R;

public final class AuthIds {
    public static final int contentContainer = R.id.contentContainer;
    public static final int menuContainer = R.id.menuContainer;
    public static final int toolbar = R.id.toolbar;
}
