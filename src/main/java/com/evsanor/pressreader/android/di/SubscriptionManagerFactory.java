/*
 * Builds a SubscriptionManager for the dependency graph by passing a Context and a
 * ServiceRepository, each taken from its provider, to AppModule.createLibraryRepo. The constructor
 * and create only store the module and the two providers, so nothing is resolved until get() runs.
 * get() delegates to the static provideSubscriptionManager, which callers that already hold both
 * values can use directly, so both paths run the same null check.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.books.SubscriptionManager;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the SubscriptionManager built by AppModule.createLibraryRepo from a Context and a
 * ServiceRepository.
 */
public final class SubscriptionManagerFactory implements Factory<SubscriptionManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ServiceRepository> settingsProvider;

  public SubscriptionManagerFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ServiceRepository> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  public static SubscriptionManagerFactory create(AppModule module, Provider<Context> contextProvider,
      Provider<ServiceRepository> settingsProvider) {
    return new SubscriptionManagerFactory(module, contextProvider, settingsProvider);
  }

  /**
   * Preconditions.checkNotNullFromProvides throws NullPointerException when createLibraryRepo
   * returns null, so a null never reaches the graph; a non-null result is returned as it is.
   */
  public static SubscriptionManager provideSubscriptionManager(AppModule module, Context context, ServiceRepository settings) {
    return Preconditions.checkNotNullFromProvides(module.createLibraryRepo(context, settings));
  }

  @Override
  public SubscriptionManager get() {
    // The Context goes first and the ServiceRepository second, matching createLibraryRepo. Both
    // providers are queried on every call.
    return provideSubscriptionManager(module, contextProvider.get(), settingsProvider.get());
  }
}
