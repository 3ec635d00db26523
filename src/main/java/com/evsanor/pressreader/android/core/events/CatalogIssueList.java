/*
 * Bundles a CatalogUpdater with a list of Publication entries; both are stored by reference from
 * the constructor, and the updater field cannot be reassigned.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.catalog.CatalogUpdater;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.List;

public class CatalogIssueList {

    private final CatalogUpdater catalog;
    private List<Publication> issues;

    public CatalogIssueList(CatalogUpdater catalog, List<Publication> issues) {
        this.catalog = catalog;
        this.issues = issues;
    }
}
