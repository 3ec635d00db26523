/*
 * Re-exposes the view ids of an account row: its name, service icon, service name and sign-in
 * indicator.
 */
package com.evsanor.pressreader.android.account;

import com.rani.android.R;

public final class AccountViewIds {
    public static final int accountName = R.id.accountName;
    public static final int serviceIcon = R.id.serviceIcon;
    public static final int serviceName = R.id.serviceName;
    public static final int signInIndicator = R.id.signInIndicator;
}
