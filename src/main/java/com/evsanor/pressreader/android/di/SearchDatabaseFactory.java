/*
 * Turns a DatabaseHelper from its provider into a SearchDatabase through AppModule on every get.
 * Each call resolves the helper and then calls the module, and neither result is kept.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.search.SearchDatabase;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the SearchDatabase built by AppModule.createSearchDatabase from a DatabaseHelper; the
 * result passes through Preconditions.checkNotNullFromProvides before it is returned.
 */
public final class SearchDatabaseFactory implements Factory<SearchDatabase> {
  private final AppModule module;

  /**
   * This is read inside get rather than at construction, so the helper is resolved only when a
   * SearchDatabase is requested.
   */
  private final Provider<DatabaseHelper> databaseHelperProvider;

  public SearchDatabaseFactory(AppModule module,
      Provider<DatabaseHelper> databaseHelperProvider) {
    this.module = module;
    this.databaseHelperProvider = databaseHelperProvider;
  }

  public static SearchDatabaseFactory create(AppModule module,
      Provider<DatabaseHelper> databaseHelperProvider) {
    return new SearchDatabaseFactory(module, databaseHelperProvider);
  }

  public static SearchDatabase provideSearchDatabase(AppModule module, DatabaseHelper dbHelper) {
    return Preconditions.checkNotNullFromProvides(module.createSearchDatabase(dbHelper));
  }

  @Override
  public SearchDatabase get() {
    // The helper is fetched first, so any failure while creating it surfaces before the module
    // method runs.
    return provideSearchDatabase(module, databaseHelperProvider.get());
  }
}
