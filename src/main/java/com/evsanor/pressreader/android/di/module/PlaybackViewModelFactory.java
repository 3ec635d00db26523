/*
 * Builds a PlaybackViewModel from a playback controller, a settings repository and a view timer,
 * each taken from its own provider. get resolves all three providers on every call and then runs
 * the constructor, so each call yields a new view model. newPlaybackViewModel performs the same
 * construction for callers that already hold the three values.
 */
package com.evsanor.pressreader.android.di.module;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.tracking.ViewTimer;
import com.evsanor.pressreader.android.radio.v2.service.RadioPlaybackController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackViewModelFactory implements Factory<PlaybackViewModel> {
  private final Provider<RadioPlaybackController> radioServiceProvider;

  private final Provider<ServiceRepository> settingsProvider;

  private final Provider<ViewTimer> repositoryProvider;

  /**
   * Stores the providers without calling them, so creating the factory creates no dependencies.
   */
  public PlaybackViewModelFactory(Provider<RadioPlaybackController> radioServiceProvider,
      Provider<ServiceRepository> settingsProvider,
      Provider<ViewTimer> repositoryProvider) {
    this.radioServiceProvider = radioServiceProvider;
    this.settingsProvider = settingsProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static PlaybackViewModelFactory create(Provider<RadioPlaybackController> radioServiceProvider,
      Provider<ServiceRepository> settingsProvider,
      Provider<ViewTimer> repositoryProvider) {
    return new PlaybackViewModelFactory(radioServiceProvider, settingsProvider, repositoryProvider);
  }

  /**
   * Passes the arguments to the constructor in this order: controller, repository, timer.
   */
  public static PlaybackViewModel newPlaybackViewModel(RadioPlaybackController radioService,
      ServiceRepository settings, ViewTimer repository) {
    return new PlaybackViewModel(radioService, settings, repository);
  }

  @Override
  public PlaybackViewModel get() {
    return newPlaybackViewModel(radioServiceProvider.get(), settingsProvider.get(), repositoryProvider.get());
  }
}
