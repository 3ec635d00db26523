/*
 * Wraps one CatalogParser.parseCatalog call as a Callable so it can run on an executor. All eight
 * inputs are captured at construction and passed along unchanged.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.util.xml.XmlNode;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

// Runs the catalog parsing and yields the list that was filled by it
public final class CatalogLoadTask
        implements Callable {
    public final CatalogParser service;
    public final XmlNode query;
    public final HashMap mapA;
    public final HashMap mapB;
    public final List listA;
    public final HashMap mapC;
    public final HashMap mapD;
    public final List listB;

    public CatalogLoadTask(CatalogParser service, XmlNode query, HashMap mapA, HashMap mapB, List listA, HashMap mapC, HashMap mapD, List listB) {
        this.service = service;
        this.query = query;
        this.mapA = mapA;
        this.mapB = mapB;
        this.listA = listA;
        this.mapC = mapC;
        this.mapD = mapD;
        this.listB = listB;
    }

    @Override
    public final Object call() {
        this.service.parseCatalog(this.query, this.mapA, this.mapB, this.listA, this.mapC, this.mapD, this.listB);
        // The result is the same listB reference the caller supplied, so it holds whatever
        // parseCatalog left in it; the other collections reach the caller only through the
        // caller's own references.
        return this.listB;
    }
}
