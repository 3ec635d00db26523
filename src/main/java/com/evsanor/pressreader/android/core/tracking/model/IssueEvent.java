/*
 * A page view event for one issue. It records the page frames visible during the view and
 * serializes them together with issueId and the timing fields. Frames accumulate through addPages
 * and are never removed.
 */
package com.evsanor.pressreader.android.core.tracking.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

public class IssueEvent extends ViewEvent {
    protected final String issueId;
    protected final ArrayList<PageFrame> pages;

    public IssueEvent(String issueId) {
        this.issueId = issueId;
        pages = new ArrayList<>();
    }

    @Override
    public boolean hasItems() {
        return !pages.isEmpty();
    }

    @Override
    public JsonElement toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("startTime", startTime);
        // duration is written as a string, as in ArticleEvent.
        root.addProperty("duration", String.valueOf(duration));
        root.addProperty("readingDuration", readingDuration);
        root.addProperty("issueId", issueId);
        JsonArray pagesArray = new JsonArray();
        for (PageFrame p : pages) {
            // addPages can store null entries, and they are skipped here. hasItems still counts
            // them, so an event holding only nulls reports items but emits an empty pages array.
            if (p != null) {
                pagesArray.add(p.toJson());
            }
        }
        root.add("pages", pagesArray);
        return root;
    }

    /**
     * An immutable snapshot of one page's geometry and visibility, written under lowercase keys.
     */
    public static class PageFrame {
        public final float left;
        public final float top;
        public final float width;
        public final float height;
        public final float scale;
        public final float zoom;
        public final float visibilityRate;
        public final int pageNumber;

        public PageFrame(float left, float top, float width, float height, float scale, float zoom, float visibilityRate, int pageNumber) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.scale = scale;
            this.zoom = zoom;
            this.visibilityRate = visibilityRate;
            this.pageNumber = pageNumber;
        }

        public JsonElement toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("left", left);
            root.addProperty("top", top);
            root.addProperty("width", width);
            root.addProperty("height", height);
            root.addProperty("scale", scale);
            root.addProperty("zoom", zoom);
            root.addProperty("visibilityRate", visibilityRate);
            root.addProperty("pageNumber", pageNumber);
            return root;
        }
    }

    /**
     * Appends every array element in order, nulls included. A null array throws
     * NullPointerException.
     */
    public void addPages(IssueEvent.PageFrame[] pages) {
        Collections.addAll(this.pages, pages);
    }

}
