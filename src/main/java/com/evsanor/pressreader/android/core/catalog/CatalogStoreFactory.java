/*
 * Dagger factory that builds a NightEditionStorage from the injected Context.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CatalogStoreFactory
        implements Factory<NightEditionStorage> {
    private final Provider<Context> contextProvider;

    public CatalogStoreFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public static CatalogStoreFactory create(Provider<Context> provider) {
        return new CatalogStoreFactory(provider);
    }

    public static NightEditionStorage provideCatalogStore(Context context) {
        return new NightEditionStorage(context);
    }

    @Override
    public NightEditionStorage get() {
        // The Context is resolved on every call, so each get() creates a fresh NightEditionStorage
        // and nothing is cached here.
        return CatalogStoreFactory.provideCatalogStore(this.contextProvider.get());
    }
}
