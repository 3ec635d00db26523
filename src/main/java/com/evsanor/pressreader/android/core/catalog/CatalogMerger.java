/*
 * Wraps CatalogUpdater.applyRefreshedItems as an RxJava BiFunction for zipWith: the updater saves
 * the second list as item updates, and the first list, the publications, passes through as the
 * zipped result.
 */
package com.evsanor.pressreader.android.core.catalog;

import io.reactivex.functions.BiFunction;

import java.util.List;

public final class CatalogMerger implements BiFunction {
    public final CatalogUpdater catalog;

    public CatalogMerger(CatalogUpdater catalog) {
        this.catalog = catalog;
    }

    @Override
    public final Object apply(Object pubs, Object items) {
        List list = (List) pubs;
        catalog.applyRefreshedItems(list, (List) items);
        return list;
    }
}
