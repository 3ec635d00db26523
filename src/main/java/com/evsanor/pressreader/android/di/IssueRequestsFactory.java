package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.net.injection.IssueRequests;
import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies IssueRequests from AppModule.createIssueRequests. All four dependencies are resolved on each
 * get(). AppComponentImpl skips get() and calls provideInstance directly for each issue
 * repository, so nothing produced here is cached there.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class IssueRequestsFactory implements Factory<IssueRequests> {
  private final AppModule module;

  private final Provider<AppConfig> appConfigProvider;

  private final Provider<Context> contextProvider;

  private final Provider<DeviceIdentifier> deviceIdentifierProvider;

  private final Provider<ServiceClient> serviceClientProvider;

  public IssueRequestsFactory(AppModule module, Provider<AppConfig> appConfigProvider,
      Provider<Context> contextProvider, Provider<DeviceIdentifier> deviceIdentifierProvider,
      Provider<ServiceClient> serviceClientProvider) {
    this.module = module;
    this.appConfigProvider = appConfigProvider;
    this.contextProvider = contextProvider;
    this.deviceIdentifierProvider = deviceIdentifierProvider;
    this.serviceClientProvider = serviceClientProvider;
  }

  @Override
  public IssueRequests get() {
    return provideInstance(module, appConfigProvider.get(), contextProvider.get(), deviceIdentifierProvider.get(), serviceClientProvider.get());
  }

  public static IssueRequestsFactory create(AppModule module,
      Provider<AppConfig> appConfigProvider, Provider<Context> contextProvider,
      Provider<DeviceIdentifier> deviceIdentifierProvider,
      Provider<ServiceClient> serviceClientProvider) {
    return new IssueRequestsFactory(module, appConfigProvider, contextProvider, deviceIdentifierProvider, serviceClientProvider);
  }

  // Arguments pass straight through in the order createIssueRequests takes them. A null result fails with
  // NullPointerException instead of being injected.
  public static IssueRequests provideInstance(AppModule module, AppConfig appConfig,
      Context context, DeviceIdentifier deviceIdentifier, ServiceClient serviceClient) {
    return Preconditions.checkNotNullFromProvides(module.createIssueRequests(appConfig, context, deviceIdentifier, serviceClient));
  }
}
