package com.evsanor.pressreader.android.di.component;

import com.evsanor.pressreader.android.core.tracking.ViewTimer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() asks the module again; the component does not cache this result.
 */
public final class ProvideRepositoryFactory implements Factory<ViewTimer> {
  private final RadioModule module;

  public ProvideRepositoryFactory(RadioModule module) {
    this.module = module;
  }

  public static ProvideRepositoryFactory create(RadioModule module) {
    return new ProvideRepositoryFactory(module);
  }

  public static ViewTimer provideRepository(RadioModule module) {
    // A null from repository() fails here with NullPointerException instead of later.
    return Preconditions.checkNotNullFromProvides(module.repository());
  }

  @Override
  public ViewTimer get() {
    return provideRepository(module);
  }
}
