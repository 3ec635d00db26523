/*
 * Static helper that assigns a user-profile repository to an edit-personal-info controller's
 * field, with no checks on either argument.
 */
package com.evsanor.pressreader.android.account.details.controller;

import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;

public final class DefaultServiceFieldSetter {
  public static void set(EditPersonalInfoController target, UserProfileRepository value) {
    target.userProfileRepository = value;
  }
}
