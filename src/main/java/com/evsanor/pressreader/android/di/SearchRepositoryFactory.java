/*
 * Builds a SearchRepository from the AppConfig current at each get. ProvideSearchViewModelFactory
 * mirrors it, feeding the same AppConfigProviders module and config source type into
 * provideSearchViewModel.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.catalogsearch.SearchRepository;
import com.evsanor.pressreader.android.core.config.AppConfig;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a SearchRepository, built by AppConfigProviders.provideSearchRepository from the
 * AppConfig.
 */
public final class SearchRepositoryFactory implements Factory<SearchRepository> {
    private final AppConfigProviders module;

    /**
     * Supplies the AppConfig; it is read only inside get, never in the constructor.
     */
    private final Provider<AppConfig> dataProvider;

    public SearchRepositoryFactory(AppConfigProviders module, Provider<AppConfig> dataProvider) {
        this.module = module;
        this.dataProvider = dataProvider;
    }

    public static SearchRepositoryFactory create(AppConfigProviders module, Provider<AppConfig> dataProvider) {
        return new SearchRepositoryFactory(module, dataProvider);
    }

    public static SearchRepository provideInstance(AppConfigProviders module, AppConfig data) {
        // A null repository from the module throws instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.provideSearchRepository(data));
    }

    @Override
    public SearchRepository get() {
        return provideInstance(module, dataProvider.get());
    }
}
