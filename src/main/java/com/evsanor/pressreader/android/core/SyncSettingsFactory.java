/*
 * Dagger factory that builds a DatabaseHelper from a context, app settings, a device identifier
 * and app config. get() reads all four providers on every call and passes the values in
 * constructor order, so each call creates a new helper unless the binding is scoped. create wraps
 * the providers, and newInstance allows construction without providers.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncSettingsFactory implements Factory<DatabaseHelper> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> syncControllerProvider;

  private final Provider<DeviceIdentifier> settingsProvider;

  private final Provider<AppConfig> storageConfigProvider;

  public SyncSettingsFactory(
      Provider<Context> contextProvider,
      Provider<AppSettings> syncControllerProvider,
      Provider<DeviceIdentifier> settingsProvider,
      Provider<AppConfig> storageConfigProvider) {
    this.contextProvider = contextProvider;
    this.syncControllerProvider = syncControllerProvider;
    this.settingsProvider = settingsProvider;
    this.storageConfigProvider = storageConfigProvider;
  }

  @Override
  public DatabaseHelper get() {
    // Each provider is queried on every call, so providers that create values hand a fresh set to
    // each helper.
    return newInstance(
        contextProvider.get(),
        syncControllerProvider.get(),
        settingsProvider.get(),
        storageConfigProvider.get());
  }

  public static SyncSettingsFactory create(
      Provider<Context> contextProvider,
      Provider<AppSettings> syncControllerProvider,
      Provider<DeviceIdentifier> settingsProvider,
      Provider<AppConfig> storageConfigProvider) {
    return new SyncSettingsFactory(
        contextProvider, syncControllerProvider, settingsProvider, storageConfigProvider);
  }

  public static DatabaseHelper newInstance(
      Context context,
      AppSettings syncController,
      DeviceIdentifier settings,
      AppConfig storageConfig) {
    return new DatabaseHelper(context, syncController, settings, storageConfig);
  }
}
