package com.evsanor.pressreader.android.core.catalog;

import io.reactivex.functions.BiFunction;

import java.util.List;

// Merges the second list into the first one and returns the first one
public final class ListMergeFunction
        implements BiFunction {
    public final CatalogUpdater updater;

    public ListMergeFunction(CatalogUpdater updater) {
        this.updater = updater;
    }

    /**
     * The first list is changed in place and the same instance is returned, so holders of that
     * list see the merged result.
     */
    @Override
    public final Object apply(Object pubs, Object items) {
        List list = (List) pubs;
        this.updater.applyLoadedItems(list, (List) items);
        return list;
    }
}
