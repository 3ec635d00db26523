/*
 * Turns a Context provider into AppConfig objects; create and the constructor give the same
 * factory, and newInstance serves callers that already hold a Context.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for AppConfig. Each get() builds a new instance from the current Context.
 */
public final class AppConfigFactory implements Factory<AppConfig> {

    /**
     * Resolved only inside get(), never in the constructor.
     */
    private final Provider<Context> contextProvider;

    public AppConfigFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AppConfigFactory create(Provider<Context> contextProvider) {
        return new AppConfigFactory(contextProvider);
    }

    /**
     * Builds the config without going through the provider.
     */
    public static AppConfig newInstance(Context context) {
        return new AppConfig(context);
    }

    @Override
    public AppConfig get() {
        return newInstance(contextProvider.get());
    }
}
