package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.core.books.remote.BookAccessApi;
import com.evsanor.pressreader.android.core.books.remote.BookSearchCache;
import com.evsanor.pressreader.android.core.books.remote.BooksApiClient;
import com.evsanor.pressreader.android.core.books.remote.LicenseApi;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a BookService built by BooksDataModule.createBooksRepository from four provided
 * dependencies. The field names do not match what they hold: searchProvider supplies the
 * LicenseApi and settingsProvider the BookAccessApi.
 */
public final class CoreRepositoryFactory implements Factory<BookService> {
    private final BooksDataModule component;

    private final Provider<BooksApiClient> libraryProvider;

    private final Provider<BookSearchCache> catalogProvider;

    private final Provider<LicenseApi> searchProvider;

    private final Provider<BookAccessApi> settingsProvider;

    public CoreRepositoryFactory(BooksDataModule component, Provider<BooksApiClient> libraryProvider, Provider<BookSearchCache> catalogProvider, Provider<LicenseApi> searchProvider, Provider<BookAccessApi> settingsProvider) {
        this.component = component;
        this.libraryProvider = libraryProvider;
        this.catalogProvider = catalogProvider;
        this.searchProvider = searchProvider;
        this.settingsProvider = settingsProvider;
    }

    public static CoreRepositoryFactory create(BooksDataModule component, Provider<BooksApiClient> libraryProvider, Provider<BookSearchCache> catalogProvider, Provider<LicenseApi> searchProvider, Provider<BookAccessApi> settingsProvider) {
        return new CoreRepositoryFactory(component, libraryProvider, catalogProvider, searchProvider, settingsProvider);
    }

    /**
     * The four arguments are passed in createBooksRepository's order. Their types all differ, so
     * the compiler rejects any swap.
     */
    public static BookService provideInstance(BooksDataModule component, BooksApiClient library, BookSearchCache catalog, LicenseApi search, BookAccessApi settings) {
        return Preconditions.checkNotNullFromProvides(component.createBooksRepository(library, catalog, search, settings));
    }

    @Override
    public BookService get() {
        // Every call reads all four providers, in order: library, catalog, search, settings.
        // Nothing is cached here, so each get() builds a new repository from whatever those
        // providers return.
        return provideInstance(component, libraryProvider.get(), catalogProvider.get(), searchProvider.get(), settingsProvider.get());
    }
}
