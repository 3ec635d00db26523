/*
 * Supplies a ViewTimer from the module's viewTimer method. Nothing is cached here, so every get
 * calls the module again; the component passes this factory uncached to PlaybackViewModelFactory,
 * which draws one timer per view model.
 */
package com.evsanor.pressreader.android.di.component;

import com.evsanor.pressreader.android.core.tracking.ViewTimer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideViewTimerFactory implements Factory<ViewTimer> {
  private final RadioModule module;

  public ProvideViewTimerFactory(RadioModule module) {
    this.module = module;
  }

  public static ProvideViewTimerFactory create(RadioModule module) {
    return new ProvideViewTimerFactory(module);
  }

  public static ViewTimer provideViewTimer(RadioModule module) {
    // A null from viewTimer() fails here with NullPointerException instead of later.
    return Preconditions.checkNotNullFromProvides(module.viewTimer());
  }

  @Override
  public ViewTimer get() {
    return provideViewTimer(module);
  }
}
