package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.catalogsearch.SearchViewModel;
import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for PublicationsSearchViewModel. Each get() builds a new view model.
 */
public final class PublicationsSearchViewModelFactory implements Factory<PublicationsSearchViewModel> {
    private final Provider<SearchViewModel> searchRepositoryProvider;
    private final Provider<AppConfig> appConfigurationProvider;

    public PublicationsSearchViewModelFactory(Provider<SearchViewModel> searchRepositoryProvider, Provider<AppConfig> appConfigurationProvider) {
        this.searchRepositoryProvider = searchRepositoryProvider;
        this.appConfigurationProvider = appConfigurationProvider;
    }

    public static PublicationsSearchViewModelFactory create(Provider<SearchViewModel> searchRepositoryProvider, Provider<AppConfig> appConfigurationProvider) {
        return new PublicationsSearchViewModelFactory(searchRepositoryProvider, appConfigurationProvider);
    }

    public static PublicationsSearchViewModel newInstance(SearchViewModel searchRepository, AppConfig appConfiguration) {
        return new PublicationsSearchViewModel(searchRepository, appConfiguration);
    }

    @Override
    public PublicationsSearchViewModel get() {
        return newInstance(searchRepositoryProvider.get(), appConfigurationProvider.get());
    }
}
