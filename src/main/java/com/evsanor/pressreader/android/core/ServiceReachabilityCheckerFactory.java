/*
 * Dagger factory that builds a ServiceReachabilityChecker from a network checker and a service
 * repository supplied by providers. get() reads both providers and constructs a new checker on
 * every call, and each checker starts its own executor, subscriptions and first check, so the
 * binding's scope decides how many checkers exist.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.net.NetworkChecker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceReachabilityCheckerFactory implements Factory<ServiceReachabilityChecker> {
  private final Provider<NetworkChecker> clientProvider;

  private final Provider<ServiceRepository> repositoryProvider;

  public ServiceReachabilityCheckerFactory(
      Provider<NetworkChecker> clientProvider, Provider<ServiceRepository> repositoryProvider) {
    this.clientProvider = clientProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ServiceReachabilityChecker get() {
    return newInstance(clientProvider.get(), repositoryProvider.get());
  }

  public static ServiceReachabilityCheckerFactory create(
      Provider<NetworkChecker> clientProvider, Provider<ServiceRepository> repositoryProvider) {
    return new ServiceReachabilityCheckerFactory(clientProvider, repositoryProvider);
  }

  public static ServiceReachabilityChecker newInstance(
      NetworkChecker client, ServiceRepository repository) {
    return new ServiceReachabilityChecker(client, repository);
  }
}
