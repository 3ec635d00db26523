package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Despite its name, it produces StatisticsSender instances. Each get asks the provider for a
 * checker and returns a new sender.
 */
public final class CollectionFactory implements Factory<StatisticsSender> {
  private final Provider<ServiceReachabilityChecker> provider;

  public CollectionFactory(Provider<ServiceReachabilityChecker> provider) {
    this.provider = provider;
  }

  public static CollectionFactory create(Provider<ServiceReachabilityChecker> provider) {
    return new CollectionFactory(provider);
  }

  /**
   * Builds a sender directly from a checker, without a provider.
   */
  public static StatisticsSender newInstance(ServiceReachabilityChecker serviceReachabilityChecker) {
    return new StatisticsSender(serviceReachabilityChecker);
  }

  @Override
  public StatisticsSender get() {
    return newInstance(provider.get());
  }
}
