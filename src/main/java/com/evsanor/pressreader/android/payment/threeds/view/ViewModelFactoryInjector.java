package com.evsanor.pressreader.android.payment.threeds.view;

import androidx.lifecycle.b0;

/**
 * Writes the field directly, so the controller's viewModelFactory field must stay reachable from
 * this package.
 */
public final class ViewModelFactoryInjector {
  public static void injectFactory(ThreeDsController instance, b0.b factory) {
    instance.viewModelFactory = factory;
  }
}
