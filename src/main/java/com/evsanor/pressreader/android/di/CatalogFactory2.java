package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies BookCatalogCache from BooksDataModule.createBooksDbAdapter, with no other dependencies.
 */
public final class CatalogFactory2 implements Factory<BookCatalogCache> {
  private final BooksDataModule module;

  public CatalogFactory2(BooksDataModule module) {
    this.module = module;
  }

  public static CatalogFactory2 create(BooksDataModule module) {
    return new CatalogFactory2(module);
  }

  public static BookCatalogCache provideCatalog(BooksDataModule module) {
    return Preconditions.checkNotNullFromProvides(module.createBooksDbAdapter());
  }

  @Override
  public BookCatalogCache get() {
    // Nothing is cached, so each call returns whatever the module creates.
    return provideCatalog(module);
  }
}
