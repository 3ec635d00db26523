/*
 * Dagger factory that builds a BooksViewModel from a book service, an open-book helper and an
 * analytics dispatcher. Each get() call asks every provider for a value and passes them to
 * newInstance, which calls the constructor in that argument order. create is the static way to
 * build the factory itself.
 */
package com.evsanor.pressreader.android.books;

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BookFactory implements Factory<BooksViewModel> {
  private final Provider<BookService> sourceProvider;

  private final Provider<OpenBookHelper> settingsProvider;

  private final Provider<TrackerDispatcher> clientProvider;

  public BookFactory(
      Provider<BookService> sourceProvider,
      Provider<OpenBookHelper> settingsProvider,
      Provider<TrackerDispatcher> clientProvider) {
    this.sourceProvider = sourceProvider;
    this.settingsProvider = settingsProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Returns a new view model on every call; whether the dependencies are new too depends on how
   * each provider is scoped.
   */
  @Override
  public BooksViewModel get() {
    return newInstance(
        sourceProvider.get(), settingsProvider.get(), clientProvider.get());
  }

  public static BookFactory create(
      Provider<BookService> sourceProvider,
      Provider<OpenBookHelper> settingsProvider,
      Provider<TrackerDispatcher> clientProvider) {
    return new BookFactory(sourceProvider, settingsProvider, clientProvider);
  }

  public static BooksViewModel newInstance(BookService source, OpenBookHelper settings, TrackerDispatcher client) {
    return new BooksViewModel(source, settings, client);
  }
}
