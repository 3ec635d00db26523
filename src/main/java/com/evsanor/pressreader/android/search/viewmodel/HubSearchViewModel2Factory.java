package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.catalogsearch.SearchViewModel;
import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for HubSearchViewModel2. Each get() builds a new view model.
 */
public final class HubSearchViewModel2Factory implements Factory<HubSearchViewModel2> {
    private final Provider<SearchViewModel> searchRepositoryProvider;
    private final Provider<AppConfig> appConfigurationProvider;

    public HubSearchViewModel2Factory(Provider<SearchViewModel> searchRepositoryProvider, Provider<AppConfig> appConfigurationProvider) {
        this.searchRepositoryProvider = searchRepositoryProvider;
        this.appConfigurationProvider = appConfigurationProvider;
    }

    public static HubSearchViewModel2Factory create(Provider<SearchViewModel> searchRepositoryProvider, Provider<AppConfig> appConfigurationProvider) {
        return new HubSearchViewModel2Factory(searchRepositoryProvider, appConfigurationProvider);
    }

    public static HubSearchViewModel2 newInstance(SearchViewModel searchRepository, AppConfig appConfiguration) {
        return new HubSearchViewModel2(searchRepository, appConfiguration);
    }

    @Override
    public HubSearchViewModel2 get() {
        return newInstance(searchRepositoryProvider.get(), appConfigurationProvider.get());
    }
}
