/*
 * Reads an image's width, height, caption and URLs from a JSON object, looking up each value under
 * two alternative key spellings.
 */
package com.evsanor.pressreader.android.core.article;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;

public class ArticleImage {

    private int width;
    private int height;
    private String caption;
    private String url;
    private String thumbnailUrl;

    /**
     * Each value is read through JsonHelper with a capitalised key and a lower-case key, such as
     * "Width" and "width", or "ThumbnailUrl" and "thumbnail".
     */
    public ArticleImage(JsonObject o) {
        width = JsonHelper.firstInt(o, 0, -1, "Width", "width");
        height = JsonHelper.firstInt(o, 0, -1, "Height", "height");
        caption = JsonHelper.firstString(o, null, "Title", "caption");
        url = JsonHelper.firstString(o, null, "Url", "url");
        thumbnailUrl = JsonHelper.firstString(o, null, "ThumbnailUrl", "thumbnail");
    }

    public int getHeight() {
        return height;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
