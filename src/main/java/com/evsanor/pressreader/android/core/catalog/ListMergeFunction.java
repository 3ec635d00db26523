package com.evsanor.pressreader.android.core.catalog;

import g.b.f0.c_2;

import java.util.List;

// Merges the second list into the first one and returns the first one
public final class ListMergeFunction
        implements c_2 {
    public final CatalogUpdater updater;

    public ListMergeFunction(CatalogUpdater updater) {
        this.updater = updater;
    }

    /**
     * The first list is changed in place and the same instance is returned, so holders of that
     * list see the merged result.
     */
    @Override
    public final Object a(Object object, Object object2) {
        List list = (List) object;
        this.updater.mergeLists(list, (List) object2);
        return list;
    }
}
