/*
 * Supplies AutoTranslationRepository objects to Dagger. Each get() resolves the config, settings
 * and tracker providers once and hands them to newInstance, which forwards them to the repository
 * constructor in that order. No instance is kept, so every get() constructs a fresh repository.
 */
package com.evsanor.pressreader.android.core.autotranslate;

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AutoTranslationRepositoryFactory implements Factory<AutoTranslationRepository> {
    /**
     * Names differ from contents: settingsProvider yields AppConfig, userProvider yields
     * AppSettings and sessionProvider yields the TrackerDispatcher.
     */
    private final Provider<AppConfig> settingsProvider;
    private final Provider<AppSettings> userProvider;
    private final Provider<TrackerDispatcher> sessionProvider;

    public AutoTranslationRepositoryFactory(Provider<AppConfig> settingsProvider, Provider<AppSettings> userProvider, Provider<TrackerDispatcher> sessionProvider) {
        this.settingsProvider = settingsProvider;
        this.userProvider = userProvider;
        this.sessionProvider = sessionProvider;
    }

    public static AutoTranslationRepositoryFactory create(Provider<AppConfig> settingsProvider, Provider<AppSettings> userProvider, Provider<TrackerDispatcher> sessionProvider) {
        return new AutoTranslationRepositoryFactory(settingsProvider, userProvider, sessionProvider);
    }

    /**
     * Constructs the repository directly from resolved values, for callers that bypass the
     * providers.
     */
    public static AutoTranslationRepository newInstance(AppConfig appConfig, AppSettings appSettings, TrackerDispatcher trackerDispatcher) {
        return new AutoTranslationRepository(appConfig, appSettings, trackerDispatcher);
    }

    @Override
    public AutoTranslationRepository get() {
        return newInstance(settingsProvider.get(), userProvider.get(), sessionProvider.get());
    }
}
