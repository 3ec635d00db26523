/*
 * Dagger factory for OpenBookHelper. create stores the two providers. Each get call pulls a
 * BookService and a ServiceRepository from them and passes both to newInstance, which calls the
 * OpenBookHelper constructor. Nothing is cached here, so every get returns a new helper; whether
 * its dependencies are shared depends on what the providers return.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.books.BookService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NewspaperControllerFactory implements Factory<OpenBookHelper> {
    private final Provider<BookService> bookServiceProvider;
    private final Provider<ServiceRepository> serviceRepositoryProvider;

    public NewspaperControllerFactory(Provider<BookService> provider, Provider<ServiceRepository> provider2) {
        this.bookServiceProvider = provider;
        this.serviceRepositoryProvider = provider2;
    }

    public static NewspaperControllerFactory create(Provider<BookService> provider, Provider<ServiceRepository> provider2) {
        return new NewspaperControllerFactory(provider, provider2);
    }

    public static OpenBookHelper newInstance(BookService bookService, ServiceRepository serviceRepository) {
        return new OpenBookHelper(bookService, serviceRepository);
    }

    @Override
    public OpenBookHelper get() {
        return newInstance(this.bookServiceProvider.get(), this.serviceRepositoryProvider.get());
    }
}
