package com.evsanor.pressreader.android.core.catalog;

import g.b.f0.c_2;

import java.util.List;

/**
 * Saves the second list as item data through applyRefreshedItems and returns the first list
 * unchanged.
 */
public final class CatalogMerger implements c_2 {
    public final CatalogUpdater catalog;

    public CatalogMerger(CatalogUpdater catalog) {
        this.catalog = catalog;
    }

    @Override
    public final Object a(Object pubs, Object items) {
        CatalogUpdater catalog = this.catalog;
        List list = (List) pubs;
        catalog.applyRefreshedItems(list, (List) items);
        return list;
    }
}
