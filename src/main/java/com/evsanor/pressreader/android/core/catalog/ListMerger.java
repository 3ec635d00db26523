package com.evsanor.pressreader.android.core.catalog;

import g.b.f0.c_2;

import java.util.List;

/**
 * Returns the first list instance, not the second, after Catalog.storeItemsUpdateProperties has
 * been applied to both.
 */
public final class ListMerger implements c_2 {

    public static final ListMerger INSTANCE = new ListMerger();

    @Override
    public final Object a(Object items, Object itemsCame) {
        List<BaseItem> oldItems = (List) items;
        Catalog.storeItemsUpdateProperties(oldItems, (List) itemsCame);
        return oldItems;
    }

    private ListMerger() {
    }
}
