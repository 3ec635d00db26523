/*
 * Holds one CatalogUpdater in a final field set by the constructor.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.catalog.CatalogUpdater;

public class CatalogRef {
    private final CatalogUpdater catalog;

    public CatalogRef(CatalogUpdater catalog) {
        this.catalog = catalog;
    }

}
