/*
 * Dagger factory that supplies a TrackerDispatcher by asking the AnalyticsProvider module for its
 * analytics tracker on each get().
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview;

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideArticlesFactory implements Factory<TrackerDispatcher> {
  private final AnalyticsProvider module;

  public ProvideArticlesFactory(AnalyticsProvider module) {
    this.module = module;
  }

  @Override
  public TrackerDispatcher get() {
    return provideArticles(module);
  }

  public static ProvideArticlesFactory create(AnalyticsProvider module) {
    return new ProvideArticlesFactory(module);
  }

  public static TrackerDispatcher provideArticles(AnalyticsProvider module) {
    // checkNotNull turns a null tracker into a NullPointerException here, so callers never receive
    // null from this factory.
    return Preconditions.checkNotNull(module.getAnalyticsTracker());
  }
}
