/*
 * Wraps a JSON element as pretty-printed text for list display, with type Integer.MAX_VALUE.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public class JsonItem implements ListItem {
    private final String json;

    public JsonItem(JsonElement jsonElement) {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        json = builder.create().toJson(jsonElement);
    }

    public String getJson() {
        return json;
    }

    @Override
    public int getType() {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getItemId() {
        // JsonItem does not override hashCode, so each instance has its own id.
        return hashCode();
    }

    @Override
    public String getToken() {
        return null;
    }
}
