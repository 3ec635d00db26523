package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.catalogsearch.SearchRepository;
import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.core.config.AppConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for SearchViewModel. Each get() builds a new view model.
 */
public final class SearchViewModelFactory implements Factory<SearchViewModel> {
    private final Provider<SearchRepository> searchRepositoryProvider;
    private final Provider<BookService> booksRepositoryProvider;
    private final Provider<AppConfig> appConfigurationProvider;
    private final Provider<ResourceHelper> resourcesManagerProvider;

    public SearchViewModelFactory(Provider<SearchRepository> searchRepositoryProvider, Provider<BookService> booksRepositoryProvider, Provider<AppConfig> appConfigurationProvider, Provider<ResourceHelper> resourcesManagerProvider) {
        this.searchRepositoryProvider = searchRepositoryProvider;
        this.booksRepositoryProvider = booksRepositoryProvider;
        this.appConfigurationProvider = appConfigurationProvider;
        this.resourcesManagerProvider = resourcesManagerProvider;
    }

    public static SearchViewModelFactory create(Provider<SearchRepository> searchRepositoryProvider, Provider<BookService> booksRepositoryProvider, Provider<AppConfig> appConfigurationProvider, Provider<ResourceHelper> resourcesManagerProvider) {
        return new SearchViewModelFactory(searchRepositoryProvider, booksRepositoryProvider, appConfigurationProvider, resourcesManagerProvider);
    }

    public static SearchViewModel newInstance(SearchRepository searchRepository, BookService booksRepository, AppConfig appConfiguration, ResourceHelper resourcesManager) {
        return new SearchViewModel(searchRepository, booksRepository, appConfiguration, resourcesManager);
    }

    @Override
    public SearchViewModel get() {
        return newInstance(searchRepositoryProvider.get(), booksRepositoryProvider.get(), appConfigurationProvider.get(), resourcesManagerProvider.get());
    }
}
