/*
 * Dagger factory that builds a NetworkChecker from an AppConfig provider. It reads the provider on
 * every get, so each call yields a new checker.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkCheckerFactory implements Factory<NetworkChecker> {
  private final Provider<AppConfig> configProvider;

  public NetworkCheckerFactory(Provider<AppConfig> configProvider) {
    this.configProvider = configProvider;
  }

  public static NetworkCheckerFactory create(Provider<AppConfig> configProvider) {
    return new NetworkCheckerFactory(configProvider);
  }

  public static NetworkChecker newInstance(AppConfig appConfig) {
    return new NetworkChecker(appConfig);
  }

  @Override
  public NetworkChecker get() {
    return newInstance(configProvider.get());
  }
}
