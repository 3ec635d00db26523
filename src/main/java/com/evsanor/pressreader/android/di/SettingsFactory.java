package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.BookAccessApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Despite its name, this supplies the BookAccessApi from createPurchaseRemoteDataSource.
 */
public final class SettingsFactory implements Factory<BookAccessApi> {
    private final BooksDataModule component;

    public SettingsFactory(BooksDataModule component) {
        this.component = component;
    }

    public static SettingsFactory create(BooksDataModule component) {
        return new SettingsFactory(component);
    }

    public static BookAccessApi provideInstance(BooksDataModule component) {
        return Preconditions.checkNotNullFromProvides(component.createPurchaseRemoteDataSource());
    }

    @Override
    public BookAccessApi get() {
        // Each call asks the module again. Nothing is kept between calls.
        return provideInstance(component);
    }
}
