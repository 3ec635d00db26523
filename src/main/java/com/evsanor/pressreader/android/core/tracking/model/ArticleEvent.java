/*
 * An article view event holding the list of article items seen during the view. It serializes the
 * timing fields from ViewEvent plus one JSON object per item. Items can only be created through
 * addItem, because the ArticleItem constructor is private. hasItems reports whether any item was
 * added, which ReadingBatch.hasContent uses to decide whether a batch is sent.
 */
package com.evsanor.pressreader.android.core.tracking.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ArticleEvent extends ViewEvent {
    protected final ArrayList<ArticleItem> items;

    public ArticleEvent() {
        items = new ArrayList<>();
    }

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public JsonElement toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("startTime", startTime);
        // duration is written as a string, while readingDuration stays numeric.
        root.addProperty("duration", String.valueOf(duration));
        root.addProperty("readingDuration", readingDuration);
        // This local array shadows the items field; the loop below reads the field.
        JsonArray items = new JsonArray();
        for (ArticleItem item : this.items) {
            items.add(item.toJson());
        }
        root.add("items", items);
        return root;
    }

    /**
     * Appends the new item and returns it. There is no de-duplication, so the same itemId added
     * twice appears twice in the JSON.
     */
    public ArticleItem addItem(
            String itemId,
            float visibleAreaOffset,
            float visibleAreaSize,
            float visibilityRate,
            boolean expanded,
            String articleLanguage,
            String sourceLanguage,
            JsonElement enriches) {
        ArticleItem item = new ArticleItem(
                itemId,
                visibleAreaOffset,
                visibleAreaSize,
                visibilityRate,
                expanded,
                articleLanguage,
                sourceLanguage,
                enriches
        );
        items.add(item);
        return item;
    }

    public static class ArticleItem {
        final String itemId;
        final float visibleAreaOffset;
        float visibleAreaSize;
        final float visibilityRate;
        final boolean expanded;
        final String articleLanguage;
        final String sourceLanguage;
        final JsonElement enriches;

        /**
         * Expanded is written only when true, so false is left out. Enriches is left out when
         * null. Null language strings are written as JSON null by Gson.
         */
        public JsonElement toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("Id", itemId);
            root.addProperty("VisibleAreaOffset", visibleAreaOffset);
            root.addProperty("VisibleAreaSize", visibleAreaSize);
            root.addProperty("VisibilityRate", visibilityRate);
            if (expanded)
                root.addProperty("Expanded", expanded);
            root.addProperty("ArticleLanguage", articleLanguage);
            root.addProperty("SourceLanguage", sourceLanguage);
            if (enriches != null) {
                root.add("Enriches", enriches);
            }
            return root;
        }

        private ArticleItem(String itemId,
                            float visibleAreaOffset,
                            float visibleAreaSize,
                            float visibilityRate,
                            boolean expanded,
                            String articleLanguage,
                            String sourceLanguage,
                            JsonElement enriches) {
            this.itemId = itemId;
            this.visibleAreaOffset = visibleAreaOffset;
            this.visibleAreaSize = visibleAreaSize;
            this.visibilityRate = visibilityRate;
            this.expanded = expanded;
            this.articleLanguage = articleLanguage;
            this.sourceLanguage = sourceLanguage;
            this.enriches = enriches;
        }
    }
}
