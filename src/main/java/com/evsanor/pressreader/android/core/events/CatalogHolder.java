/*
 * Wraps one Article in a public mutable field set by the constructor.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.article.Article;

public class CatalogHolder {

    public Article catalog;

    public CatalogHolder(Article catalog) {
        this.catalog = catalog;
    }
}
