/*
 * Assembles a RemoteConfigApplier from three dependencies for Dagger: a Context, an AppConfig and
 * a RemoteConfigCache. The providers are stored as they are at construction; get() resolves them
 * in that order and passes the results to newInstance, the one place where an applier is
 * constructed.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for RemoteConfigApplier. Each get() builds a new instance over the AppConfig and
 * RemoteConfigCache its providers give.
 */
public final class RemoteConfigApplierFactory implements Factory<RemoteConfigApplier> {

    /**
     * The three providers are kept as given, and get() asks each of them for a value once per
     * call.
     */
    private final Provider<Context> contextProvider;
    private final Provider<AppConfig> appConfigProvider;
    private final Provider<RemoteConfigCache> remoteConfigCacheProvider;

    public RemoteConfigApplierFactory(Provider<Context> contextProvider, Provider<AppConfig> appConfigProvider,
                                      Provider<RemoteConfigCache> remoteConfigCacheProvider) {
        this.contextProvider = contextProvider;
        this.appConfigProvider = appConfigProvider;
        this.remoteConfigCacheProvider = remoteConfigCacheProvider;
    }

    public static RemoteConfigApplierFactory create(Provider<Context> contextProvider, Provider<AppConfig> appConfigProvider,
                                                    Provider<RemoteConfigCache> remoteConfigCacheProvider) {
        return new RemoteConfigApplierFactory(contextProvider, appConfigProvider, remoteConfigCacheProvider);
    }

    public static RemoteConfigApplier newInstance(Context context, AppConfig appConfig, RemoteConfigCache remoteConfigCache) {
        return new RemoteConfigApplier(context, appConfig, remoteConfigCache);
    }

    @Override
    public RemoteConfigApplier get() {
        // Java evaluates arguments left to right, so the Context provider is asked first and the
        // cache provider last.
        return newInstance(contextProvider.get(), appConfigProvider.get(), remoteConfigCacheProvider.get());
    }
}
