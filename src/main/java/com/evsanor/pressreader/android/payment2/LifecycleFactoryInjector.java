package com.evsanor.pressreader.android.payment2;

import androidx.lifecycle.b0;

/**
 * Writes the field directly, so viewModelProvider must stay reachable from this package.
 */
public final class LifecycleFactoryInjector {
  public static void injectLifecycleFactory(PaymentOptionsController instance,
                                            b0.b factory) {
    instance.viewModelProvider = factory;
  }
}
