/*
 * Supplies a ServiceRepository from the module's settings method, calling it anew on every get and
 * failing with NullPointerException if it returns null; the component uses it uncached, once per
 * PlaybackViewModel built.
 */
package com.evsanor.pressreader.android.di.component;

import com.evsanor.pressreader.android.core.ServiceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideSettingsFactory implements Factory<ServiceRepository> {
  private final RadioModule module;

  public ProvideSettingsFactory(RadioModule module) {
    this.module = module;
  }

  public static ProvideSettingsFactory create(RadioModule module) {
    return new ProvideSettingsFactory(module);
  }

  public static ServiceRepository provideSettings(RadioModule module) {
    return Preconditions.checkNotNullFromProvides(module.settings());
  }

  @Override
  public ServiceRepository get() {
    return provideSettings(module);
  }
}
