/*
 * Singleton RxJava BiFunction that hands the current and newly arrived item lists to
 * Catalog.storeItemsUpdateProperties and returns the current list object, not a new one.
 */
package com.evsanor.pressreader.android.core.catalog;

import io.reactivex.functions.BiFunction;

import java.util.List;

public final class ListMerger implements BiFunction {

    public static final ListMerger INSTANCE = new ListMerger();

    @Override
    public final Object apply(Object items, Object itemsCame) {
        List<BaseItem> oldItems = (List) items;
        Catalog.storeItemsUpdateProperties(oldItems, (List) itemsCame);
        return oldItems;
    }

    private ListMerger() {
    }
}
