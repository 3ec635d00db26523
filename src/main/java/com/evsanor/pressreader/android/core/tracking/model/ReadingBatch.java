/*
 * Accumulates view events for one view name and view type and builds the JSON payload sent to the
 * statistics endpoint. The device, OS, application and session objects are static, shared by every
 * batch, and written as JSON null if unset. refreshTimes must run before toJson or toPayload, or
 * the two time fields are null. clone copies the event queue so a snapshot can be sent while the
 * original is cleared.
 */
package com.evsanor.pressreader.android.core.tracking.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.util.TimezoneHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReadingBatch implements Cloneable {
    public static JsonObject deviceInfo;
    public static JsonObject osInfo;
    public static JsonObject applicationInfo;
    public static JsonObject sessionInfo;
    /**
     * The view name is written as view and also decides which key holds the events in toPayload.
     */
    protected final String view;
    protected final int viewType;
    /**
     * SimpleDateFormat is not thread-safe, so each batch creates its own.
     */
    private final SimpleDateFormat dateFormat = createDateFormat();
    private ConcurrentLinkedQueue<ViewEvent> events;
    private String timeOffset;
    private String currentTime;

    private ReadingBatch(String view, int viewType) {
        this.view = view;
        this.viewType = viewType;
        this.events = new ConcurrentLinkedQueue<>();
    }

    public static ReadingBatch createArticles() {
        return new ReadingBatch("Articles", 1);
    }

    /**
     * Types 1 and 3 both give an Articles batch with viewType 1, so a batch made for type 3
     * reports type 1. Any type outside 0 to 3 throws.
     */
    public static ReadingBatch ofType(int type) {
        switch (type) {
            case 1:
            case 3:
                return createArticles();
            case 0:
                return createPages();
            case 2:
                return createRadio();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Every mode gives viewType 1; only the view name differs. Unlisted modes fall back to
     * Articles.
     */
    public static ReadingBatch ofSection(ArticleHtmlController.ViewMode section) {
        switch (section) {
            case SmartFlow:
                return new ReadingBatch("Articles", 1);
            case Bookmarks:
                return new ReadingBatch("Bookmarks", 1);
            case TopNews:
                return new ReadingBatch("Topnews", 1);
            case Search:
                return new ReadingBatch("Search", 1);
            default:
                return new ReadingBatch("Articles", 1);
        }
    }

    public static ReadingBatch createPages() {
        return new ReadingBatch("Pages", 0);
    }

    public static ReadingBatch createRadio() {
        return new ReadingBatch("Radio", 2);
    }

    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    }

    // Events shorter than a second are dropped; returns true once the batch is full
    public boolean addEvent(ViewEvent event) {
        // Events under 1000 ms are not stored, yet the size check still runs. Example: with 29
        // events, a 500 ms event returns false, and a later 1200 ms event makes 30 and returns
        // true.
        if (event.duration >= 1000) {
            events.add(event);
        }
        return events.size() >= 30;
    }

    public void clearEvents() {
        events.clear();
    }

    @Override
    public ReadingBatch clone() {
        try {
            ReadingBatch clone = (ReadingBatch) super.clone();
            clone.events = new ConcurrentLinkedQueue<>(events);
            return clone;

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ConcurrentLinkedQueue<ViewEvent> getEvents() {
        return events;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * True only when there is at least one event and every event has items. Example: three events,
     * one of them empty, give false.
     */
    public boolean hasContent() {
        boolean hasEvents = getEvents().size() > 0;
        for (ViewEvent event : getEvents())
            hasEvents &= event.hasItems();
        return hasEvents;
    }

    public String toJson() {
        JsonArray array = new JsonArray();
        for (ViewEvent event : events) {
            array.add(event.toJson());
        }
        return toPayload(array);
    }

    /**
     * Only a view named Book puts the array under events. Every factory method in this class
     * produces other names, so those batches use frames.
     */
    public String toPayload(JsonElement eventArray) {
        JsonObject res = new JsonObject();
        res.addProperty("userCurrentTime", currentTime);
        res.addProperty("userTimeOffset", timeOffset);
        res.addProperty("view", view);
        if (view.equals("Book")) {
            res.add("events", eventArray);
        } else {
            res.add("frames", eventArray);
        }
        res.add("device", deviceInfo);
        res.add("os", osInfo);
        res.add("application", applicationInfo);
        res.add("session", sessionInfo);
        return res.toString();
    }

    /**
     * Each string is parsed and embedded as a JSON element rather than as a quoted string.
     */
    public String toPayloadFromStrings(List<String> eventArray) {
        JsonArray array = new JsonArray();
        for (String event : eventArray) {
            array.add(new JsonParser().parse(event));
        }
        return toPayload(array);
    }

    /**
     * A bare array of events with no payload envelope, used when storing locally.
     */
    public String eventsToJson() {
        JsonArray array = new JsonArray();
        for (ViewEvent event : events) {
            array.add(event.toJson());
        }
        return array.toString();
    }

    /**
     * The timezone offset is sent negated; for example, an offset of 300 becomes the string -300.
     * The current time uses this batch's date format.
     */
    public void refreshTimes() {
        timeOffset = String.valueOf(-TimezoneHelper.getOffset());
        currentTime = dateFormat.format(System.currentTimeMillis());
    }
}
