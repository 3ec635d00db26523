/*
 * Dagger factory for NewspaperGroupTable: one lazily created factory instance lives in the holder
 * class, and each get call builds a new table object.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import dagger.internal.Factory;

public final class NewspaperGroupTableFactory implements Factory<NewspaperGroupTable> {
    @Override
    public NewspaperGroupTable get() {
        return newInstance();
    }

    public static NewspaperGroupTableFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static NewspaperGroupTable newInstance() {
        return new NewspaperGroupTable();
    }

    private static final class SingletonHolder {
        private static final NewspaperGroupTableFactory INSTANCE = new NewspaperGroupTableFactory();
    }
}
