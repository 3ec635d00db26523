/*
 * Builds AppSettings for dependency injection from four providers. Each get() makes a new
 * AppSettings, resolving the context, config and device identifier at that moment. The
 * ScreenNavigator provider is wrapped in DoubleCheck.lazy, so the navigator is created on first
 * use and then reused by that instance.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;

import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppSettingsFactory implements Factory<AppSettings> {

    private final Provider<Context> contextProvider;
    private final Provider<AppConfig> appConfigProvider;
    private final Provider<ScreenNavigator> screenNavigatorProvider;
    private final Provider<DeviceIdentifier> deviceIdentifierProvider;

    public AppSettingsFactory(Provider<Context> contextProvider, Provider<AppConfig> appConfigProvider,
                              Provider<ScreenNavigator> screenNavigatorProvider, Provider<DeviceIdentifier> deviceIdentifierProvider) {
        this.contextProvider = contextProvider;
        this.appConfigProvider = appConfigProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
        this.deviceIdentifierProvider = deviceIdentifierProvider;
    }

    public static AppSettingsFactory create(Provider<Context> contextProvider, Provider<AppConfig> appConfigProvider,
                                            Provider<ScreenNavigator> screenNavigatorProvider, Provider<DeviceIdentifier> deviceIdentifierProvider) {
        return new AppSettingsFactory(contextProvider, appConfigProvider, screenNavigatorProvider, deviceIdentifierProvider);
    }

    /**
     * Lets callers construct AppSettings directly from dependencies they have already resolved,
     * skipping the providers.
     */
    public static AppSettings newInstance(Context context, AppConfig appConfig,
                                          Lazy<ScreenNavigator> localStoreProvider, DeviceIdentifier deviceIdentifier) {
        return new AppSettings(context, appConfig, localStoreProvider, deviceIdentifier);
    }

    @Override
    public AppSettings get() {
        // DoubleCheck.lazy defers the ScreenNavigator until AppSettings first builds a start page
        // token.
        return newInstance(contextProvider.get(), appConfigProvider.get(), DoubleCheck.lazy(screenNavigatorProvider), deviceIdentifierProvider.get());
    }
}
