/*
 * Turns a Context from its provider into a ServerConfig through AppModule.createSettingsStore,
 * once per get with no caching here.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.network.client.ServerConfig;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the ServerConfig built by AppModule.createSettingsStore from a Context; the result
 * passes through Preconditions.checkNotNullFromProvides.
 */
public final class ServerConfigFactory implements Factory<ServerConfig> {
  private final AppModule module;

  /**
   * The Context is resolved lazily on each get, not stored when the factory is created.
   */
  private final Provider<Context> contextProvider;

  public ServerConfigFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static ServerConfigFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new ServerConfigFactory(module, contextProvider);
  }

  public static ServerConfig provideServerConfig(AppModule module, Context context) {
    return Preconditions.checkNotNullFromProvides(module.createSettingsStore(context));
  }

  @Override
  public ServerConfig get() {
    // The Context is resolved before the module call, so a failure in that provider prevents the
    // module method from running.
    return provideServerConfig(module, contextProvider.get());
  }
}
