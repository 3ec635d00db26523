/*
 * Assembles the book data layer. Four providers supply the remote client, the search cache, the
 * license API and the book-access API, and BooksDataModule.createBooksRepository combines them
 * into a BookService. Generated code can either keep an instance from create and call get, or pass
 * ready values straight into provideInstance.
 */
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
 * dependencies.
 */
public final class CoreRepositoryFactory implements Factory<BookService> {
    /**
     * The module whose createBooksRepository does the actual construction; this class only gathers
     * the arguments for it.
     */
    private final BooksDataModule component;

    private final Provider<BooksApiClient> libraryProvider;

    private final Provider<BookSearchCache> catalogProvider;

    private final Provider<LicenseApi> licenseApiProvider;

    private final Provider<BookAccessApi> bookAccessApiProvider;

    /**
     * The constructor only stores the five references and calls no provider, so creating the
     * factory triggers none of their work.
     */
    public CoreRepositoryFactory(BooksDataModule component, Provider<BooksApiClient> libraryProvider, Provider<BookSearchCache> catalogProvider, Provider<LicenseApi> licenseApiProvider, Provider<BookAccessApi> bookAccessApiProvider) {
        this.component = component;
        this.libraryProvider = libraryProvider;
        this.catalogProvider = catalogProvider;
        this.licenseApiProvider = licenseApiProvider;
        this.bookAccessApiProvider = bookAccessApiProvider;
    }

    public static CoreRepositoryFactory create(BooksDataModule component, Provider<BooksApiClient> libraryProvider, Provider<BookSearchCache> catalogProvider, Provider<LicenseApi> licenseApiProvider, Provider<BookAccessApi> bookAccessApiProvider) {
        return new CoreRepositoryFactory(component, libraryProvider, catalogProvider, licenseApiProvider, bookAccessApiProvider);
    }

    public static BookService provideInstance(BooksDataModule component, BooksApiClient library, BookSearchCache catalog, LicenseApi licenseApi, BookAccessApi bookAccessApi) {
        // The argument order must match createBooksRepository's parameters: library, catalog,
        // licenseApi, bookAccessApi. A null return throws instead of reaching callers.
        return Preconditions.checkNotNullFromProvides(component.createBooksRepository(library, catalog, licenseApi, bookAccessApi));
    }

    @Override
    public BookService get() {
        // Every call reads all four providers, in order: library, catalog, licenseApi, bookAccessApi.
        // Nothing is cached here, so each get() builds a new repository from whatever those
        // providers return.
        return provideInstance(component, libraryProvider.get(), catalogProvider.get(), licenseApiProvider.get(), bookAccessApiProvider.get());
    }
}
