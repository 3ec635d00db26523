/*
 * Holds one trend suggestion's text, read from the JSON field "Text".
 */
package com.evsanor.pressreader.android.opinion;

import com.google.gson.JsonObject;

public class TrendSuggestion {
    public String text;

    public TrendSuggestion(JsonObject jo) {
        text = jo.get("Text").getAsString();
    }
}
