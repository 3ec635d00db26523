package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.net.parser.IssuesParser;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the IssuesParser from BillingModule.provideNetworkInterceptor; the module is its only
 * dependency.
 */
public final class NetworkClientFactory2 implements Factory<IssuesParser> {
  private final BillingModule module;

  public NetworkClientFactory2(BillingModule module) {
    this.module = module;
  }

  public static NetworkClientFactory2 create(BillingModule module) {
    return new NetworkClientFactory2(module);
  }

  public static IssuesParser provideNetworkClient(BillingModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideNetworkInterceptor());
  }

  @Override
  public IssuesParser get() {
    // Each call goes back to the module, with no caching.
    return provideNetworkClient(module);
  }
}
