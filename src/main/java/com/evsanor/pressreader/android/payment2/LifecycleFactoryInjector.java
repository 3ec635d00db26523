/*
 * Assigns the given ViewModelProvider.Factory to a PaymentOptionsController's viewModelProvider
 * field; ApplicationComponent calls it when injecting that controller.
 */
package com.evsanor.pressreader.android.payment2;

import androidx.lifecycle.ViewModelProvider;

public final class LifecycleFactoryInjector {
  public static void injectLifecycleFactory(PaymentOptionsController instance,
                                            ViewModelProvider.Factory factory) {
    instance.viewModelProvider = factory;
  }
}
