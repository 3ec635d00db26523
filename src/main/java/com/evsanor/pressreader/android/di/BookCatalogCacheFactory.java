/*
 * Supplies a BookCatalogCache for injection by calling BooksDataModule.createBooksDbAdapter on
 * every get; the static provide method lets callers skip the factory instance.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BookCatalogCacheFactory implements Factory<BookCatalogCache> {
  private final BooksDataModule module;

  public BookCatalogCacheFactory(BooksDataModule module) {
    this.module = module;
  }

  public static BookCatalogCacheFactory create(BooksDataModule module) {
    return new BookCatalogCacheFactory(module);
  }

  public static BookCatalogCache provideBookCatalogCache(BooksDataModule module) {
    // If the module returns null, this throws instead of handing null to consumers.
    return Preconditions.checkNotNullFromProvides(module.createBooksDbAdapter());
  }

  @Override
  public BookCatalogCache get() {
    return provideBookCatalogCache(module);
  }
}
