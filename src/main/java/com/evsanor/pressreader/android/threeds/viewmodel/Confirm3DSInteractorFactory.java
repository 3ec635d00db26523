/*
 * Dagger factory that builds a Confirm3DSViewModel from a Confirm3DSService, either from a
 * provider through get or from a service passed directly to newInstance.
 */
package com.evsanor.pressreader.android.threeds.viewmodel;

import com.evsanor.pressreader.android.core.net.Confirm3DSService;

import javax.inject.Provider;

public final class Confirm3DSInteractorFactory implements dagger.internal.Factory<Confirm3DSViewModel> {
  private final Provider<Confirm3DSService> serviceProvider;

  public Confirm3DSInteractorFactory(Provider<Confirm3DSService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  public static Confirm3DSInteractorFactory create(Provider<Confirm3DSService> serviceProvider) {
    return new Confirm3DSInteractorFactory(serviceProvider);
  }

  public static Confirm3DSViewModel newInstance(Confirm3DSService service) {
    return new Confirm3DSViewModel(service);
  }

  @Override
  public Confirm3DSViewModel get() {
    return newInstance(serviceProvider.get());
  }
}
