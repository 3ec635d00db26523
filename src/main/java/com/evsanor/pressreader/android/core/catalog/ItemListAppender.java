package com.evsanor.pressreader.android.core.catalog;

import io.reactivex.functions.Function;

import java.util.List;

// Hands the loaded list to the updater and passes the captured items on.
public final class ItemListAppender implements Function {
    public final CatalogUpdater updater;
    public final List items;

    public ItemListAppender(CatalogUpdater updater, List items) {
        this.updater = updater;
        this.items = items;
    }

    /**
     * Hands the loaded list to the updater and ignores what that call returns. The captured items
     * go on instead. The incoming object must be a List.
     */
    @Override
    public final Object apply(Object customPublications) {
        updater.applyCustomCatalog(items, (List) customPublications);

        return items;
    }
}
