/*
 * Declares one operation, resolve, which takes a PageMediaItem and is typed to return a
 * MediaBlock.
 */
package com.evsanor.pressreader.android.core.article;

public class ArticleResolver {
    public MediaBlock resolve(PageMediaItem pageMediaItem) {
        throw null;
    }

}
