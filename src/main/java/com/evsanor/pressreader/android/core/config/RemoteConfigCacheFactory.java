/*
 * Produces RemoteConfigCache objects for the dependency graph from a Context and a
 * ServiceRepository, both taken from their providers only when get() runs. As in the other config
 * factories here, create wraps providers, while newInstance takes objects that are already
 * resolved.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;

import com.evsanor.pressreader.android.core.ServiceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for RemoteConfigCache. Each get() builds a new instance.
 */
public final class RemoteConfigCacheFactory implements Factory<RemoteConfigCache> {

    private final Provider<Context> contextProvider;
    private final Provider<ServiceRepository> serviceRepositoryProvider;

    public RemoteConfigCacheFactory(Provider<Context> contextProvider, Provider<ServiceRepository> serviceRepositoryProvider) {
        this.contextProvider = contextProvider;
        this.serviceRepositoryProvider = serviceRepositoryProvider;
    }

    public static RemoteConfigCacheFactory create(Provider<Context> contextProvider, Provider<ServiceRepository> serviceRepositoryProvider) {
        return new RemoteConfigCacheFactory(contextProvider, serviceRepositoryProvider);
    }

    /**
     * Takes dependencies that are already resolved, so no provider is involved.
     */
    public static RemoteConfigCache newInstance(Context context, ServiceRepository serviceRepository) {
        return new RemoteConfigCache(context, serviceRepository);
    }

    @Override
    public RemoteConfigCache get() {
        return newInstance(contextProvider.get(), serviceRepositoryProvider.get());
    }
}
