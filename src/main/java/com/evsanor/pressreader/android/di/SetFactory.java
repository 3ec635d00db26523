/*
 * Supplies the set of AnalyticsTracker by handing one AnalyticsEventTracker, resolved from its
 * provider on each get(), to AppModule.provideSet. Nothing is cached, so provideSet is asked again
 * on every get().
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.analytics.AnalyticsEventTracker;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SetFactory implements Factory<Set<AnalyticsTracker>> {
  private final AppModule module;

  private final Provider<AnalyticsEventTracker> trackerProvider;

  public SetFactory(AppModule module, Provider<AnalyticsEventTracker> trackerProvider) {
    this.module = module;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public Set<AnalyticsTracker> get() {
    return provideInstance(module, trackerProvider.get());
  }

  public static SetFactory create(AppModule module,
      Provider<AnalyticsEventTracker> trackerProvider) {
    return new SetFactory(module, trackerProvider);
  }

  public static Set<AnalyticsTracker> provideInstance(AppModule module,
      AnalyticsEventTracker tracker) {
    // Only a null set is rejected, with a NullPointerException; an empty set passes through
    // unchanged.
    return Preconditions.checkNotNullFromProvides(module.provideSet(tracker));
  }
}
