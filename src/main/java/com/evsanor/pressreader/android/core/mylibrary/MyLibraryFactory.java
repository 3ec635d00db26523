/*
 * Dagger factory for MyLibraryEvents. Each get() pulls the ServiceRepository from its provider and
 * passes it to newInstance, which constructs a new MyLibraryEvents. Generated code can use create
 * and newInstance to build the factory or the object directly.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import com.evsanor.pressreader.android.core.ServiceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyLibraryFactory implements Factory<MyLibraryEvents> {
    private final Provider<ServiceRepository> libraryProvider;

    public MyLibraryFactory(Provider<ServiceRepository> libraryProvider) {
        this.libraryProvider = libraryProvider;
    }

    public static MyLibraryFactory create(Provider<ServiceRepository> libraryProvider) {
        return new MyLibraryFactory(libraryProvider);
    }

    public static MyLibraryEvents newInstance(ServiceRepository serviceRepository) {
        return new MyLibraryEvents(serviceRepository);
    }

    @Override
    public MyLibraryEvents get() {
        return newInstance(libraryProvider.get());
    }
}
