/*
 * Dagger factory for StatisticsSender: create wraps a ServiceReachabilityChecker provider, while
 * newInstance skips the provider and builds a sender from a checker the caller already holds; get
 * goes through newInstance, so both paths construct senders the same way.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get asks the provider for a checker and returns a new StatisticsSender.
 */
public final class StatisticsSenderFactory implements Factory<StatisticsSender> {
  private final Provider<ServiceReachabilityChecker> provider;

  public StatisticsSenderFactory(Provider<ServiceReachabilityChecker> provider) {
    this.provider = provider;
  }

  public static StatisticsSenderFactory create(Provider<ServiceReachabilityChecker> provider) {
    return new StatisticsSenderFactory(provider);
  }

  public static StatisticsSender newInstance(ServiceReachabilityChecker serviceReachabilityChecker) {
    return new StatisticsSender(serviceReachabilityChecker);
  }

  @Override
  public StatisticsSender get() {
    return newInstance(provider.get());
  }
}
