/*
 * Supplies a ServiceClient from AppModule.createNetworkClient, built from a Context, general app
 * info and a server config. get() resolves all three providers and calls createNetworkClient again
 * each time, and nothing in this class caches the result. AppComponentImpl wraps this factory in
 * DoubleCheck, so there one client is built and then shared.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ServiceClientFactory implements Factory<ServiceClient> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<GeneralAppInfo> appInfoProvider;

  private final Provider<ServerConfig> serverConfigProvider;

  public ServiceClientFactory(AppModule module, Provider<Context> contextProvider,
      Provider<GeneralAppInfo> appInfoProvider, Provider<ServerConfig> serverConfigProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.appInfoProvider = appInfoProvider;
    this.serverConfigProvider = serverConfigProvider;
  }

  @Override
  public ServiceClient get() {
    return provideInstance(module, contextProvider.get(), appInfoProvider.get(), serverConfigProvider.get());
  }

  public static ServiceClientFactory create(AppModule module, Provider<Context> contextProvider,
      Provider<GeneralAppInfo> appInfoProvider, Provider<ServerConfig> serverConfigProvider) {
    return new ServiceClientFactory(module, contextProvider, appInfoProvider, serverConfigProvider);
  }

  public static ServiceClient provideInstance(AppModule module, Context context,
      GeneralAppInfo appInfo, ServerConfig serverConfig) {
    // The arguments reach createNetworkClient in the same order they arrive; a null client throws
    // NullPointerException here rather than reaching a consumer.
    return Preconditions.checkNotNullFromProvides(module.createNetworkClient(context, appInfo, serverConfig));
  }
}
