package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache;

/**
 * Supplies BookCatalogCache from BooksDataModule.createBooksDbAdapter, with no other dependencies.
 */
public final class CatalogFactory2 implements f.b.d_2<BookCatalogCache> {
  private final BooksDataModule module;

  public CatalogFactory2(BooksDataModule module) {
    this.module = module;
  }

  public static CatalogFactory2 create(BooksDataModule module) {
    return new CatalogFactory2(module);
  }

  public static BookCatalogCache provideCatalog(BooksDataModule module) {
    return f.b.g_2.d(module.createBooksDbAdapter());
  }

  @Override
  public BookCatalogCache get() {
    // Nothing is cached, so each call returns whatever the module creates.
    return provideCatalog(module);
  }
}
