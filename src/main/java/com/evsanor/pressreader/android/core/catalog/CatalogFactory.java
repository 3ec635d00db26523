package com.evsanor.pressreader.android.core.catalog;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * get() builds a new CatalogNameCache each call from the storage the provider supplies; nothing is
 * cached here.
 */
public final class CatalogFactory
        implements Factory<CatalogNameCache> {
    private final Provider<NightEditionStorage> providerSource;

    public CatalogFactory(Provider<NightEditionStorage> provider) {
        this.providerSource = provider;
    }

    public static CatalogFactory create(Provider<NightEditionStorage> provider) {
        return new CatalogFactory(provider);
    }

    public static CatalogNameCache provideCatalogNameCache(NightEditionStorage catalogNightEditionStorage) {
        return new CatalogNameCache(catalogNightEditionStorage);
    }

    @Override
    public CatalogNameCache get() {
        return CatalogFactory.provideCatalogNameCache(this.providerSource.get());
    }
}
