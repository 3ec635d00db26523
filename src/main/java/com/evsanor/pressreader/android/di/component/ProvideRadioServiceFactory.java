/*
 * Supplies a RadioPlaybackController by handing a Context from its provider to the module's
 * radioManager and rejecting a null result.
 */
package com.evsanor.pressreader.android.di.component;

import android.content.Context;

import com.evsanor.pressreader.android.radio.v2.service.RadioPlaybackController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideRadioServiceFactory implements Factory<RadioPlaybackController> {
  private final RadioModule module;

  private final Provider<Context> contextProvider;

  public ProvideRadioServiceFactory(RadioModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static ProvideRadioServiceFactory create(RadioModule module,
      Provider<Context> contextProvider) {
    return new ProvideRadioServiceFactory(module, contextProvider);
  }

  public static RadioPlaybackController provideRadioService(RadioModule module, Context context) {
    return Preconditions.checkNotNullFromProvides(module.radioManager(context));
  }

  @Override
  public RadioPlaybackController get() {
    // Resolves the context and asks the module again on every call, so repeated calls may return
    // different controllers unless the module reuses one.
    return provideRadioService(module, contextProvider.get());
  }
}
