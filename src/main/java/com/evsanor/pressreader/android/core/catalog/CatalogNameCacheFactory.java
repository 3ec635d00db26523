/*
 * Connects a CatalogNameCache to a NightEditionStorage for Dagger: get() takes the storage from
 * the provider and hands it to provideCatalogNameCache, which builds the cache.
 */
package com.evsanor.pressreader.android.core.catalog;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * get() builds a new CatalogNameCache each call from the storage the provider supplies; nothing is
 * cached here.
 */
public final class CatalogNameCacheFactory
        implements Factory<CatalogNameCache> {
    /**
     * Asked for a value only inside get(), once per call.
     */
    private final Provider<NightEditionStorage> providerSource;

    public CatalogNameCacheFactory(Provider<NightEditionStorage> provider) {
        this.providerSource = provider;
    }

    public static CatalogNameCacheFactory create(Provider<NightEditionStorage> provider) {
        return new CatalogNameCacheFactory(provider);
    }

    /**
     * Can be called without a factory instance when the storage is already at hand.
     */
    public static CatalogNameCache provideCatalogNameCache(NightEditionStorage catalogNightEditionStorage) {
        return new CatalogNameCache(catalogNightEditionStorage);
    }

    @Override
    public CatalogNameCache get() {
        return CatalogNameCacheFactory.provideCatalogNameCache(this.providerSource.get());
    }
}
