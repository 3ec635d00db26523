/*
 * Supplies NewspaperCountriesTable instances for dependency injection. get() and create() return a
 * new table on every call, while getInstance() hands out one shared factory.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import dagger.internal.Factory;

public final class NewspaperCountriesTableFactory implements Factory<NewspaperCountriesTable> {

    public static NewspaperCountriesTableFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static NewspaperCountriesTable create() {
        return new NewspaperCountriesTable();
    }

    @Override
    public NewspaperCountriesTable get() {
        return create();
    }

    /**
     * Holder idiom: this class is loaded, and the shared factory created, on the first getInstance
     * call.
     */
    private static final class SingletonHolder {
        private static final NewspaperCountriesTableFactory INSTANCE = new NewspaperCountriesTableFactory();
    }
}
