/*
 * Supplies the BooksApiClient made by BooksDataModule.createBooksRemoteDataSource.
 * CoreRepositoryFactory takes a Provider of this same type as its library input.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.BooksApiClient;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryFactory implements Factory<BooksApiClient> {
    private final BooksDataModule component;

    public LibraryFactory(BooksDataModule component) {
        this.component = component;
    }

    public static LibraryFactory create(BooksDataModule component) {
        return new LibraryFactory(component);
    }

    public static BooksApiClient provideInstance(BooksDataModule component) {
        // The module is called on every request, so each get yields whatever client the module
        // returns then; a null return throws.
        return Preconditions.checkNotNullFromProvides(component.createBooksRemoteDataSource());
    }

    @Override
    public BooksApiClient get() {
        return provideInstance(component);
    }
}
