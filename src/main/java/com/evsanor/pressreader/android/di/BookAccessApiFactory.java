/*
 * Exposes BooksDataModule.createPurchaseRemoteDataSource to the dependency graph as a
 * BookAccessApi: create binds one module, and both get and the static provideInstance reach it.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.BookAccessApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the BookAccessApi from createPurchaseRemoteDataSource.
 */
public final class BookAccessApiFactory implements Factory<BookAccessApi> {
    private final BooksDataModule component;

    public BookAccessApiFactory(BooksDataModule component) {
        this.component = component;
    }

    public static BookAccessApiFactory create(BooksDataModule component) {
        return new BookAccessApiFactory(component);
    }

    public static BookAccessApi provideInstance(BooksDataModule component) {
        // Preconditions turns a null from the module into a NullPointerException instead of
        // injecting null.
        return Preconditions.checkNotNullFromProvides(component.createPurchaseRemoteDataSource());
    }

    @Override
    public BookAccessApi get() {
        // Each call asks the module again. Nothing is kept between calls.
        return provideInstance(component);
    }
}
