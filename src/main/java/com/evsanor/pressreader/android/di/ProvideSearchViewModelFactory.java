/*
 * Produces a SearchViewModel by fetching the AppConfig from its provider and passing it to the
 * module. The configuration in effect when get runs therefore decides what is built.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.catalogsearch.SearchViewModel;
import com.evsanor.pressreader.android.core.config.AppConfig;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a SearchViewModel, built by
 * AppConfigProviders.provideSearchViewModel from the AppConfig.
 */
public final class ProvideSearchViewModelFactory implements Factory<SearchViewModel> {
    private final AppConfigProviders module;

    /**
     * Named dataProvider, but it is the AppConfig source; it is queried once per get.
     */
    private final Provider<AppConfig> dataProvider;

    public ProvideSearchViewModelFactory(AppConfigProviders module, Provider<AppConfig> dataProvider) {
        this.module = module;
        this.dataProvider = dataProvider;
    }

    public static ProvideSearchViewModelFactory create(AppConfigProviders module, Provider<AppConfig> dataProvider) {
        return new ProvideSearchViewModelFactory(module, dataProvider);
    }

    public static SearchViewModel provideInstance(AppConfigProviders module, AppConfig data) {
        // A null from provideSearchViewModel throws, so an injected view model is never null.
        return Preconditions.checkNotNullFromProvides(module.provideSearchViewModel(data));
    }

    @Override
    public SearchViewModel get() {
        return provideInstance(module, dataProvider.get());
    }
}
