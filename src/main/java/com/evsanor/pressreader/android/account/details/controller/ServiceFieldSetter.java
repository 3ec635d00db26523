/*
 * Static helper that stores a user-profile repository into an account-details controller's
 * settingsRouter field, with no checks on either argument.
 */
package com.evsanor.pressreader.android.account.details.controller;

import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;

public final class ServiceFieldSetter {
  public static void set(AccountDetailsController target, UserProfileRepository value) {
    target.settingsRouter = value;
  }
}
