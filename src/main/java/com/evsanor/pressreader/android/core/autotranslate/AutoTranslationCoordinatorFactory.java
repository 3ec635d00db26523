/*
 * Builds AutoTranslationCoordinator objects for Dagger. create stores four providers. Each get()
 * pulls one value from every provider and passes them to newInstance, which calls the coordinator
 * constructor with the reachability checker, hot zone manager, app config and repository in that
 * order. Nothing is cached here, so every get() constructs a new coordinator.
 */
package com.evsanor.pressreader.android.core.autotranslate;

import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AutoTranslationCoordinatorFactory implements Factory<AutoTranslationCoordinator> {
  /**
   * Field names do not follow their types: settingsProvider yields the reachability checker and
   * layoutProvider yields the hot zone manager.
   */
  private final Provider<ServiceReachabilityChecker> settingsProvider;
  private final Provider<HotZoneManager> layoutProvider;
  private final Provider<AppConfig> appSettingsProvider;
  private final Provider<AutoTranslationRepository> repositoryProvider;

  public AutoTranslationCoordinatorFactory(Provider<ServiceReachabilityChecker> settingsProvider, Provider<HotZoneManager> layoutProvider, Provider<AppConfig> appSettingsProvider, Provider<AutoTranslationRepository> repositoryProvider) {
    this.settingsProvider = settingsProvider;
    this.layoutProvider = layoutProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static AutoTranslationCoordinatorFactory create(Provider<ServiceReachabilityChecker> settingsProvider, Provider<HotZoneManager> layoutProvider, Provider<AppConfig> appSettingsProvider, Provider<AutoTranslationRepository> repositoryProvider) {
    return new AutoTranslationCoordinatorFactory(settingsProvider, layoutProvider, appSettingsProvider, repositoryProvider);
  }

  /**
   * Builds a coordinator from dependencies that are already resolved, without touching any
   * provider.
   */
  public static AutoTranslationCoordinator newInstance(ServiceReachabilityChecker serviceReachabilityChecker, HotZoneManager hotZoneManager, AppConfig appConfig, AutoTranslationRepository autoTranslationRepository) {
    return new AutoTranslationCoordinator(serviceReachabilityChecker, hotZoneManager, appConfig, autoTranslationRepository);
  }

  @Override
  public AutoTranslationCoordinator get() {
    // The providers are resolved in argument order on each call.
    return newInstance(settingsProvider.get(), layoutProvider.get(), appSettingsProvider.get(), repositoryProvider.get());
  }
}
