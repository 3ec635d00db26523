/*
 * Deletes a named catalog's books by wrapping the app container's DatabaseHelper in a BookStore
 * and calling deleteBooks with that name.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.di.AppContainer;

public class CatalogCleaner {
    public static void clearCatalog(final String name) {
        DatabaseHelper databaseHelper = AppContainer.peekInstance().getConfigHolder();
        BookStore store = new BookStore(databaseHelper);
        store.deleteBooks(name);
    }
}
