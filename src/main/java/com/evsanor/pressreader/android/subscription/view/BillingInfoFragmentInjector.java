/*
 * Writes the component's ViewModelFactory into BillingInfoFragment's package-private field during
 * DaggerAppComponent's injection.
 */
package com.evsanor.pressreader.android.subscription.view;

import androidx.lifecycle.ViewModelProvider;

public final class BillingInfoFragmentInjector {
   public static void injectViewModelFactory(BillingInfoFragment instance, ViewModelProvider.Factory viewModelFactory) {
      instance.viewModelFactory = viewModelFactory;
   }
}
