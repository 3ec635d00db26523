package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.BookAccessApi;

/**
 * Despite its name, this supplies the BookAccessApi from createPurchaseRemoteDataSource.
 */
public final class SettingsFactory implements f.b.d_2<BookAccessApi> {
    private final BooksDataModule component;

    public SettingsFactory(BooksDataModule component) {
        this.component = component;
    }

    public static SettingsFactory create(BooksDataModule component) {
        return new SettingsFactory(component);
    }

    public static BookAccessApi provideInstance(BooksDataModule component) {
        return f.b.g_2.d(component.createPurchaseRemoteDataSource());
    }

    @Override
    public BookAccessApi get() {
        // Each call asks the module again. Nothing is kept between calls.
        return provideInstance(component);
    }
}
