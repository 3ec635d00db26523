/*
 * Dagger factory for NewspapersToCategoriesTable: one lazily created factory instance sits in the
 * holder class, and every get or newInstance call returns a fresh table object.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import dagger.internal.Factory;

public final class NewspapersToCategoriesTableFactory implements Factory<NewspapersToCategoriesTable> {
    @Override
    public NewspapersToCategoriesTable get() {
        return newInstance();
    }

    public static NewspapersToCategoriesTableFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static NewspapersToCategoriesTable newInstance() {
        return new NewspapersToCategoriesTable();
    }

    private static final class SingletonHolder {
        private static final NewspapersToCategoriesTableFactory INSTANCE =
                new NewspapersToCategoriesTableFactory();
    }
}
