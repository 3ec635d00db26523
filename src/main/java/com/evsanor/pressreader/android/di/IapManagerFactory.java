/*
 * Turns a Context into a BillingManager through BillingModule, and repeats this on every get with
 * no caching at this level.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.iap.BillingManager;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the BillingManager built by BillingModule.provideBillingManager; the result passes
 * through Preconditions.checkNotNullFromProvides.
 */
public final class IapManagerFactory implements Factory<BillingManager> {
  private final BillingModule module;

  /**
   * This is read in get, not in the constructor, so the Context is looked up each time a
   * BillingManager is requested.
   */
  private final Provider<Context> contextProvider;

  public IapManagerFactory(BillingModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static IapManagerFactory create(BillingModule module, Provider<Context> contextProvider) {
    return new IapManagerFactory(module, contextProvider);
  }

  /**
   * A static entry point for callers that already hold a Context and do not need the provider.
   */
  public static BillingManager provideIapManager(BillingModule module, Context context) {
    return Preconditions.checkNotNullFromProvides(module.provideBillingManager(context));
  }

  @Override
  public BillingManager get() {
    return provideIapManager(module, contextProvider.get());
  }
}
