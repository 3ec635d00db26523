/*
 * Builds CatalogSearchViewModel from three injected providers. The factory keeps only the
 * providers and asks each one for a value at every get() call, then hands the three values to
 * newInstance, which calls the constructor. create and the public constructor are interchangeable
 * ways to build the factory.
 */
package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for CatalogSearchViewModel. Each get() builds a new view model.
 */
public final class CatalogSearchViewModelFactory implements Factory<CatalogSearchViewModel> {
    /**
     * Held unresolved, so whether two get() calls receive the same BookService, ResourceHelper or
     * AppConfig depends on how each provider is scoped.
     */
    private final Provider<BookService> booksRepositoryProvider;
    private final Provider<ResourceHelper> resourcesManagerProvider;
    private final Provider<AppConfig> appConfigurationProvider;

    public CatalogSearchViewModelFactory(Provider<BookService> booksRepositoryProvider, Provider<ResourceHelper> resourcesManagerProvider, Provider<AppConfig> appConfigurationProvider) {
        this.booksRepositoryProvider = booksRepositoryProvider;
        this.resourcesManagerProvider = resourcesManagerProvider;
        this.appConfigurationProvider = appConfigurationProvider;
    }

    public static CatalogSearchViewModelFactory create(Provider<BookService> booksRepositoryProvider, Provider<ResourceHelper> resourcesManagerProvider, Provider<AppConfig> appConfigurationProvider) {
        return new CatalogSearchViewModelFactory(booksRepositoryProvider, resourcesManagerProvider, appConfigurationProvider);
    }

    /**
     * Builds the view model from ready objects and skips the providers entirely.
     */
    public static CatalogSearchViewModel newInstance(BookService booksRepository, ResourceHelper resourcesManager, AppConfig appConfiguration) {
        return new CatalogSearchViewModel(booksRepository, resourcesManager, appConfiguration);
    }

    @Override
    public CatalogSearchViewModel get() {
        // The arguments follow the constructor's parameter order, and because the three types
        // differ, a wrong order fails to compile.
        return newInstance(booksRepositoryProvider.get(), resourcesManagerProvider.get(), appConfigurationProvider.get());
    }
}
