/*
 * Lowercase search filter constants whose names match their serialised spelling.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search;

public enum SearchFilter {

    featured,
    newreleases,
    justadded;
}
