/*
 * Dagger factory for ServiceRepository. get() takes one value from each of five providers
 * (context, database helper, device identifier, app config and subscription cache) and hands them
 * to newInstance, which calls the constructor in that same order. create is the static entry point
 * for building the factory.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory<ServiceRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseHelper> sessionProvider;

  private final Provider<DeviceIdentifier> configProvider;

  private final Provider<AppConfig> storeProvider;

  private final Provider<SubscriptionCache> clientProvider;

  public RepositoryFactory(
      Provider<Context> contextProvider,
      Provider<DatabaseHelper> sessionProvider,
      Provider<DeviceIdentifier> configProvider,
      Provider<AppConfig> storeProvider,
      Provider<SubscriptionCache> clientProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.configProvider = configProvider;
    this.storeProvider = storeProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Builds a new repository on every call; any sharing of dependencies comes from how each
   * provider is scoped.
   */
  @Override
  public ServiceRepository get() {
    return newInstance(
        contextProvider.get(),
        sessionProvider.get(),
        configProvider.get(),
        storeProvider.get(),
        clientProvider.get());
  }

  public static RepositoryFactory create(
      Provider<Context> contextProvider,
      Provider<DatabaseHelper> sessionProvider,
      Provider<DeviceIdentifier> configProvider,
      Provider<AppConfig> storeProvider,
      Provider<SubscriptionCache> clientProvider) {
    return new RepositoryFactory(contextProvider, sessionProvider, configProvider, storeProvider, clientProvider);
  }

  /**
   * Lets callers build a repository directly without providers. Arguments follow the constructor's
   * order: context, database helper, device identifier, app config, then subscription cache.
   */
  public static ServiceRepository newInstance(
          Context context,
          DatabaseHelper session,
          DeviceIdentifier config,
          AppConfig store,
          SubscriptionCache client) {
    return new ServiceRepository(context, session, config, store,client);
  }
}
