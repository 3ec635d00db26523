package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.BooksApiClient;

/**
 * Supplies the BooksApiClient made by BooksDataModule.createBooksRemoteDataSource.
 */
public final class LibraryFactory implements f.b.d_2<BooksApiClient> {
    private final BooksDataModule component;

    public LibraryFactory(BooksDataModule component) {
        this.component = component;
    }

    public static LibraryFactory create(BooksDataModule component) {
        return new LibraryFactory(component);
    }

    public static BooksApiClient provideInstance(BooksDataModule component) {
        return f.b.g_2.d(component.createBooksRemoteDataSource());
    }

    @Override
    public BooksApiClient get() {
        // Each call asks the module again. Nothing is kept between calls.
        return provideInstance(component);
    }
}
