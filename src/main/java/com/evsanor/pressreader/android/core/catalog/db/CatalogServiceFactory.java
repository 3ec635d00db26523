/*
 * Dagger factory that builds a NewspaperDao from three providers: a ServiceRepository, a
 * CatalogNameCache and an AppConfig. get calls each provider's get on every call and passes the
 * results to newInstance, so every call constructs a new NewspaperDao. create only wraps the
 * providers, while newInstance can be called directly when the three dependencies are already at
 * hand.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.catalog.CatalogNameCache;
import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CatalogServiceFactory implements Factory<NewspaperDao> {
    private final Provider<ServiceRepository> settingsProvider;

    private final Provider<CatalogNameCache> catalogProvider;

    private final Provider<AppConfig> apiProvider;

    public CatalogServiceFactory(Provider<ServiceRepository> settingsProvider,
                                 Provider<CatalogNameCache> catalogProvider, Provider<AppConfig> apiProvider) {
        this.settingsProvider = settingsProvider;
        this.catalogProvider = catalogProvider;
        this.apiProvider = apiProvider;
    }

    @Override
    public NewspaperDao get() {
        // Argument order must match the NewspaperDao constructor: repository, name cache, then
        // config.
        return newInstance(settingsProvider.get(), catalogProvider.get(), apiProvider.get());
    }

    public static CatalogServiceFactory create(Provider<ServiceRepository> settingsProvider,
                                               Provider<CatalogNameCache> catalogProvider, Provider<AppConfig> apiProvider) {
        return new CatalogServiceFactory(settingsProvider, catalogProvider, apiProvider);
    }

    public static NewspaperDao newInstance(ServiceRepository settings, CatalogNameCache nameCache,
                                           AppConfig api) {
        return new NewspaperDao(settings, nameCache, api);
    }
}
