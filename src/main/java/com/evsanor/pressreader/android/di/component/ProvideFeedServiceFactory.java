/*
 * Supplies a RadioItemLoader by passing a ServiceClient and a RadioIssueParser, each taken from
 * its provider, to the module's createRequestRepository. The component wraps this factory in
 * DoubleCheck, so there get runs at most once.
 */
package com.evsanor.pressreader.android.di.component;

import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;
import com.evsanor.pressreader.android.radio.parser.RadioIssueParser;
import com.evsanor.pressreader.android.network.client.ServiceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideFeedServiceFactory implements Factory<RadioItemLoader> {
  private final RequestRepositoryFactory module;

  private final Provider<ServiceClient> radioProvider;

  private final Provider<RadioIssueParser> helperProvider;

  /**
   * Stores the providers without calling them; their values are resolved only in get.
   */
  public ProvideFeedServiceFactory(RequestRepositoryFactory module,
      Provider<ServiceClient> radioProvider, Provider<RadioIssueParser> helperProvider) {
    this.module = module;
    this.radioProvider = radioProvider;
    this.helperProvider = helperProvider;
  }

  public static ProvideFeedServiceFactory create(RequestRepositoryFactory module,
      Provider<ServiceClient> radioProvider, Provider<RadioIssueParser> helperProvider) {
    return new ProvideFeedServiceFactory(module, radioProvider, helperProvider);
  }

  /**
   * Does no work of its own beyond calling the module and checking that the result is not null.
   */
  public static RadioItemLoader provideFeedService(RequestRepositoryFactory module,
      ServiceClient radioClient, RadioIssueParser helper) {
    // A null from createRequestRepository raises NullPointerException here rather than reaching the caller.
    return Preconditions.checkNotNullFromProvides(module.createRequestRepository(radioClient, helper));
  }

  @Override
  public RadioItemLoader get() {
    // Argument order must match createRequestRepository(client, parser). Both providers are resolved before
    // the module is called.
    return provideFeedService(module, radioProvider.get(), helperProvider.get());
  }
}
