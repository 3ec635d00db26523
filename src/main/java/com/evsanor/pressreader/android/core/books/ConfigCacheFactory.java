/*
 * Creates ConfigCache objects for Dagger: get() takes a Context and a ServiceRepository from their
 * providers and passes both to newInstance. Neither dependency is fetched at construction, so
 * building the factory never calls either provider.
 */
package com.evsanor.pressreader.android.core.books;

import android.content.Context;

import com.evsanor.pressreader.android.core.ServiceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfigCacheFactory implements Factory<ConfigCache> {
    private final Provider<Context> contextProvider;

    private final Provider<ServiceRepository> serviceRepositoryProvider;

    public ConfigCacheFactory(Provider<Context> contextProvider, Provider<ServiceRepository> serviceRepositoryProvider) {
        this.contextProvider = contextProvider;
        this.serviceRepositoryProvider = serviceRepositoryProvider;
    }

    @Override
    public ConfigCache get() {
        return newInstance(contextProvider.get(), serviceRepositoryProvider.get());
    }

    public static ConfigCacheFactory create(Provider<Context> contextProvider, Provider<ServiceRepository> serviceRepositoryProvider) {
        return new ConfigCacheFactory(contextProvider, serviceRepositoryProvider);
    }

    /**
     * Builds the cache straight from dependencies the caller already holds, without going through
     * the providers.
     */
    public static ConfigCache newInstance(Context context, ServiceRepository serviceRepository) {
        return new ConfigCache(context, serviceRepository);
    }
}
