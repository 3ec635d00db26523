/*
 * Implements the personalization listener by holding the list adapter it was created with, exposed
 * as a public final field.
 */
package com.evsanor.pressreader.android.account.details.controller;

import android.widget.BaseAdapter;

import com.evsanor.pressreader.android.personalization.PersonalizationSource;

public final class AccountsViewListener implements PersonalizationSource.Listener {
  public final BaseAdapter adapter;

  public AccountsViewListener(BaseAdapter adapter) {

    this.adapter = adapter;
  }
}
