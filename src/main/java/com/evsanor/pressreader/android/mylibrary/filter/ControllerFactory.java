/*
 * Builds MyLibraryViewModel instances in Dagger's Factory shape. get() pulls an OpenBookHelper and
 * a BookService from the two providers and passes them to create, which constructs a new view
 * model on every call. of() wraps the two providers in a factory.
 */
package com.evsanor.pressreader.android.mylibrary.filter;

import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ControllerFactory implements Factory<MyLibraryViewModel> {
    private final Provider<OpenBookHelper> openBookHelperProvider;
    private final Provider<BookService> bookServiceProvider;

    public ControllerFactory(Provider<OpenBookHelper> openBookHelperProvider, Provider<BookService> bookServiceProvider) {
        this.openBookHelperProvider = openBookHelperProvider;
        this.bookServiceProvider = bookServiceProvider;
    }

    @Override
    public MyLibraryViewModel get() {
        // Asks both providers on each call, so get() never returns a cached view model.
        return create(openBookHelperProvider.get(), bookServiceProvider.get());
    }

    public static ControllerFactory of(Provider<OpenBookHelper> openBookHelperProvider, Provider<BookService> bookServiceProvider) {
        return new ControllerFactory(openBookHelperProvider, bookServiceProvider);
    }

    /**
     * Usable without providers, when both dependencies are already available.
     */
    public static MyLibraryViewModel create(OpenBookHelper openBookHelper, BookService bookService) {
        return new MyLibraryViewModel(openBookHelper, bookService);
    }
}
