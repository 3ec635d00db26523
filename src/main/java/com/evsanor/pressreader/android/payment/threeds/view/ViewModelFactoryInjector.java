/*
 * Writes the given ViewModelProvider.Factory straight into a ThreeDsController's viewModelProvider
 * field.
 */
package com.evsanor.pressreader.android.payment.threeds.view;

import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactoryInjector {
  public static void injectFactory(ThreeDsController instance, ViewModelProvider.Factory factory) {
    instance.viewModelProvider = factory;
  }
}
