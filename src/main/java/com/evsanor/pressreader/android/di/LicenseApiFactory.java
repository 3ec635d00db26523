/*
 * Exposes BooksDataModule.createLicenseRemoteDataSource as the graph's LicenseApi: create binds
 * one module, and get delegates to the static provideInstance, which callers can also invoke
 * directly with a module.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.LicenseApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a LicenseApi, from createLicenseRemoteDataSource.
 */
public final class LicenseApiFactory implements Factory<LicenseApi> {
    private final BooksDataModule component;

    public LicenseApiFactory(BooksDataModule component) {
        this.component = component;
    }

    public static LicenseApiFactory create(BooksDataModule component) {
        return new LicenseApiFactory(component);
    }

    public static LicenseApi provideInstance(BooksDataModule component) {
        // A null from the module becomes a NullPointerException instead of an injected null.
        return Preconditions.checkNotNullFromProvides(component.createLicenseRemoteDataSource());
    }

    @Override
    public LicenseApi get() {
        // Each call asks the module again. Nothing is kept between calls.
        return provideInstance(component);
    }
}
