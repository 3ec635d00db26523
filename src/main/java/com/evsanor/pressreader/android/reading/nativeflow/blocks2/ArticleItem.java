/*
 * Wraps a bookmark built from JSON and a supplier id as a list entry of type 8, using the given
 * tag string as its token.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.UrlBuilder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Bookmark;

import java.util.Random;

public class ArticleItem implements ListItem {

    private final UrlBuilder cache = new UrlBuilder();

    private String title;
    private Bookmark model;

    public ArticleItem(String xTag, JsonObject json, String supplierId) {
        title = xTag;
        model = new Bookmark(json, supplierId);
    }

    @Override
    public String getToken() {
        return title;
    }

    public Bookmark getModel() {
        return model;
    }

    @Override
    public long getItemId() {
        // The id is the hash of the bookmark id when there is one. Otherwise it is a new random
        // non-negative int on every call, so an item with no bookmark id can report a different id
        // each time it is asked.
        return model.getBookmarkId() != null ? model.getBookmarkId().hashCode() : new Random().nextInt(Integer.MAX_VALUE);
    }

    @Override
    public int getType() {
        return 8;
    }
}
