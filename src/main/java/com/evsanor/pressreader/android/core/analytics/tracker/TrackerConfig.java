/*
 * Holds one analytics profile: its sender type, ids, version and a map from event name to pattern.
 * The nested parser builds it from JSON that may spell each key in more than one way, and
 * EventTracker later asks getEventPattern for each event it reports.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.HashMap;

public final class TrackerConfig {
    @Expose
    public int type;
    @Expose
    public String id;
    @Expose
    public String trackerID;
    @Expose
    public long version;
    @Expose
    public EventConfig config;

    public static final class EventConfig {
        @Expose
        public HashMap<String, String> events = new HashMap<>();
    }

    /**
     * Returns null when no event map was parsed or the name is absent, which EventTracker treats
     * as a disabled event.
     */
    public String getEventPattern(String event) {
        EventConfig config = this.config;
        if (config != null && config.events.containsKey(event)) {
            return config.events.get(event);
        }

        return null;
    }

    public static final class TrackerConfigParser {

        public static TrackerConfig parse(JsonElement json) {
            TrackerConfig result = new TrackerConfig();

            // getAsJsonObject throws if json is not a JSON object.
            JsonObject obj = json.getAsJsonObject();
            result.type = JsonHelper.firstInt(obj, 0, -1, "type", "Type", "trackerType");
            result.id = JsonHelper.firstString(obj, null, "id", "Id");
            result.trackerID = JsonHelper.firstString(obj, null, "trackerId", "TrackerId");
            result.version = JsonHelper.firstLong(obj, 0L, -1L, "version", "Version");

            JsonObject configJson = JsonHelper.firstJsonObject(obj, "Config", "config");
            if (configJson != null) {
                applyEvents(result, configJson);
            }

            return result;
        }

        private static void applyEvents(TrackerConfig trackerConfig, JsonElement json) {
            JsonObject obj = json.getAsJsonObject();

            // The lowercase events array wins when both are present; if neither key holds an
            // array, config stays null and every event lookup returns null.
            if (obj.has("events") && obj.get("events").isJsonArray()) {
                JsonArray events = obj.getAsJsonArray("events");
                trackerConfig.config = new EventConfig();

                for (JsonElement element : events) {
                    JsonObject event = element.getAsJsonObject();
                    // A repeated name overwrites the earlier pattern, and an element missing name
                    // or pattern makes get return null, so the parse throws.
                    trackerConfig.config.events.put(event.get("name").getAsString(), event.get("pattern").getAsString());
                }

            } else if (obj.has("Events") && obj.get("Events").isJsonArray()) {
                JsonArray events = obj.getAsJsonArray("Events");
                trackerConfig.config = new EventConfig();

                for (JsonElement element : events) {
                    JsonObject event = element.getAsJsonObject();
                    trackerConfig.config.events.put(event.get("Name").getAsString(), event.get("Pattern").getAsString());
                }
            }
        }
    }
}
