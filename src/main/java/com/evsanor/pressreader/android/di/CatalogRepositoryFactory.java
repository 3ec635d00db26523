/*
 * Builds a BookSearchCache on each get by first pulling a BookCatalogCache from its provider and
 * then passing it to BooksDataModule.createBooksLocalDataSource. Nothing is cached here, so
 * whether instances are shared depends on how the providers are scoped.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.books.remote.BookSearchCache;
import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CatalogRepositoryFactory implements Factory<BookSearchCache> {
  private final BooksDataModule module;

  private final Provider<BookCatalogCache> catalogProvider;

  public CatalogRepositoryFactory(BooksDataModule module,
      Provider<BookCatalogCache> catalogProvider) {
    this.module = module;
    this.catalogProvider = catalogProvider;
  }

  public static CatalogRepositoryFactory create(BooksDataModule module,
      Provider<BookCatalogCache> catalogProvider) {
    return new CatalogRepositoryFactory(module, catalogProvider);
  }

  public static BookSearchCache provideCatalogRepository(BooksDataModule module,
      BookCatalogCache dbAdapter) {
    // A null from the module throws here rather than reaching an injected field.
    return Preconditions.checkNotNullFromProvides(module.createBooksLocalDataSource(dbAdapter));
  }

  @Override
  public BookSearchCache get() {
    // The catalog is resolved before the module call, so a failure while building it stops this
    // provision.
    return provideCatalogRepository(module, catalogProvider.get());
  }
}
