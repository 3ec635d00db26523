/*
 * Reads typed values out of Gson trees by dot-separated key paths, and builds Gson arrays and
 * objects from Java values. Every getter goes through findElement, which walks object keys one
 * path segment at a time and yields null for a missing, JSON-null or non-object step. The typed
 * readers turn that null into the caller's default. The first* methods try several paths in turn
 * and keep the first usable hit. The *Lower variants lower-case only the path, so they match keys
 * that are already lower case, such as those left by lowerCaseKeys.
 */
package com.evsanor.pressreader.android.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class JsonHelper {

    /**
     * Each element is converted with Gson's getAsString, so primitives come back as their text
     * (the number 3 becomes "3"), and an object element makes Gson throw.
     */
    public static List<String> toStringList(JsonArray array) {
        if (array.isJsonNull() || array.size() == 0) {
            return new ArrayList<String>(0);
        }

        List<String> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            result.add(array.get(i).getAsString());
        }
        return result;
    }

    // Returns the first value that differs from invalidValue, or defaultValue if none does.
    public static double firstDouble(JsonElement root, double defaultValue, double invalidValue, String... selectors) {
        // A path that exists but holds exactly invalidValue counts as missing, so with
        // invalidValue -1 a stored -1 moves on to the next selector; a present non-numeric value
        // makes Gson throw instead of skipping.
        for (String selector : selectors) {
            double value = readDouble(root, selector, invalidValue);
            if (value != invalidValue) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * invalidValue serves both as readInt's miss marker and as the value to skip. For selectors
     * "w", "width" with invalidValue 0, a document lacking "w" but holding width 300 yields 300,
     * and one lacking both yields defaultValue.
     */
    public static int firstInt(JsonElement root, int defaultValue, int invalidValue, String... selectors) {
        for (String selector : selectors) {
            int value = readInt(root, selector, invalidValue);
            if (value != invalidValue) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Same selection as firstInt for long values; an empty selector list returns defaultValue at
     * once.
     */
    public static long firstLong(JsonElement root, long defaultValue, long invalidValue, String... selectors) {
        for (String selector : selectors) {
            long value = readLong(root, selector, invalidValue);
            if (value != invalidValue) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Null is the miss marker here, so any present element wins; JSON null counts as absent
     * because findElement discards it.
     */
    public static String firstString(JsonElement root, String defaultValue, String... selectors) {
        for (String selector : selectors) {
            String string = readString(root, selector, null);
            if (string != null) {
                return string;
            }
        }
        return defaultValue;
    }

    /**
     * Copies the iterable's items into a new JsonArray at construction, so only the item types
     * addValue accepts are allowed.
     */
    public static class JsonArrayBuilder {
        private JsonArray array = new JsonArray();

        public <T> JsonArrayBuilder(Iterable<T> iterable) {
            array.addAll(toJsonArray(iterable));
        }

        public JsonArray getArray() {
            return array;
        }
    }

    /**
     * Each add returns the builder, and build hands back the same live JsonObject rather than a
     * copy, so later adds still change an object already returned. Adding a name twice replaces
     * the earlier value.
     */
    public static class JsonObjectBuilder {
        private JsonObject json = new JsonObject();

        public JsonObjectBuilder add(String name, JsonElement value) {
            json.add(name, value);
            return this;
        }

        public JsonObjectBuilder addBoolean(String name, Boolean value) {
            json.addProperty(name, value);
            return this;
        }

        /**
         * Items go through toJsonArray, so an unsupported item type throws RuntimeException before
         * anything is added under name.
         */
        public <T> JsonObjectBuilder addArray(String name, Iterable<T> value) {
            json.add(name, JsonHelper.toJsonArray(value));
            return this;
        }

        public JsonObjectBuilder addNumber(String name, Number value) {
            json.addProperty(name, value);
            return this;
        }

        public JsonObjectBuilder addString(String name, String value) {
            json.addProperty(name, value);
            return this;
        }

        public JsonObject build() {
            return json;
        }
    }

    /**
     * Lower-cases the whole path before the walk, unlike the typed getters, which pass it through
     * unchanged; "A.B" looks up keys "a" then "b".
     */
    public static JsonElement getElement(JsonElement root, String propertyPath) {
        return findElement(root, propertyPath.toLowerCase());
    }

    // Walks a dot-separated path of object keys; null if any step is missing or not an object.
    private static JsonElement findElement(JsonElement root, String propertyPath) {
        // A null or JSON-null root yields null before the path is split.
        if (root == null || root.isJsonNull()) {
            return null;
        }

        JsonElement element = root;
        // Example: path "a.b" on {"a":{"b":1}} returns the primitive 1, but on {"a":[1]} the
        // second step meets an array and returns null. Keys that themselves contain a dot cannot
        // be reached.
        for (String key : propertyPath.split("\\.")) {
            if (!element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
            if (element == null || element.isJsonNull()) {
                return null;
            }
        }
        return element;
    }

    // Recursively lower-cases all object keys in place.
    public static <T extends JsonElement> T lowerCaseKeys(T json) {
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                lowerCaseKeys(element);
            }
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // Iterates over a copy of the key set because keys are removed and re-added inside the
            // loop. Keys that differ only by case collapse to one lower-case key, and whichever is
            // handled later in HashSet order replaces the other.
            for (String key : new HashSet<>(object.keySet())) {
                JsonElement element = object.remove(key);
                object.add(key.toLowerCase(), element);
                // Primitives and nulls need no recursion; the same element object was re-added, so
                // lowering it now still changes the stored tree.
                if (element.isJsonObject() || element.isJsonArray()) {
                    lowerCaseKeys(element);
                }
            }
        }
        // Returns the instance it was given, changed in place.
        return json;
    }

    /**
     * Consumes exactly one item per call, so the caller's hasNext check drives the loop. Long,
     * Double, any other type and a null item all fall through to the RuntimeException.
     */
    static <T> void addValue(JsonArray array, Iterator<T> iterator) {
        T value = iterator.next();
        if (value instanceof Integer) {
            array.add((Integer) value);
        } else if (value instanceof String) {
            array.add((String) value);
        } else if (value instanceof Character) {
            array.add((Character) value);
        } else if (value instanceof Boolean) {
            array.add((Boolean) value);
        } else if (value instanceof JsonElement) {
            array.add((JsonElement) value);
        } else {
            throw new RuntimeException("Invalid json array type");
        }
    }

    /**
     * An empty iterable gives an empty array.
     */
    static <T> JsonArray toJsonArray(Iterable<T> iterable) {
        JsonArray array = new JsonArray();

        for (Iterator<T> iterator = iterable.iterator(); iterator.hasNext(); ) {
            addValue(array, iterator);
        }
        return array;
    }

    public static double getDouble(JsonElement root, String key, double defaultValue) {
        return readDouble(root, key, defaultValue);
    }

    public static int getInt(JsonElement root, String key, int defaultValue) {
        return readInt(root, key, defaultValue);
    }

    public static String getString(JsonElement root, String key, String defaultValue) {
        return readString(root, key, defaultValue);
    }

    public static boolean getBoolean(JsonElement root, String key, boolean defaultValue) {
        return readBoolean(root, key, defaultValue);
    }

    /**
     * Absent or JSON-null paths read as false.
     */
    public static boolean getBoolean(JsonElement root, String key) {
        return readBoolean(root, key, false);
    }

    public static boolean getBooleanLower(JsonElement root, String key) {
        return getBoolean(root, key.toLowerCase(), false);
    }

    /**
     * Found elements go through Gson's getAsBoolean, so only missing or JSON-null paths fall back
     * to the default; a string such as "yes" reads as false.
     */
    private static boolean readBoolean(JsonElement root, String key, boolean defaultValue) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsBoolean() : defaultValue;
    }

    /**
     * A numeric string such as "2.5" is parsed by Gson to 2.5; a non-numeric string makes Gson
     * throw NumberFormatException.
     */
    private static double readDouble(JsonElement root, String key, double defaultValue) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsDouble() : defaultValue;
    }

    /**
     * Zero comes back both for a missing path and for a stored 0, so callers cannot tell them
     * apart.
     */
    public static int getIntOrZero(JsonElement json, String key) {
        return readInt(json, key, 0);
    }

    public static int getIntLower(JsonElement json, String key) {
        return getInt(json, key.toLowerCase(), 0);
    }

    /**
     * As with readDouble, a present but unconvertible value throws instead of returning
     * defaultValue.
     */
    private static int readInt(JsonElement root, String key, int defaultValue) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsInt() : defaultValue;
    }

    /**
     * Unlike getJsonObject, a present element of the wrong kind returns null rather than throwing.
     */
    public static JsonArray getJsonArray(JsonElement root, String key) {
        JsonElement element = findElement(root, key);

        if (element == null || !element.isJsonArray()) {
            return null;
        }

        return element.getAsJsonArray();
    }

    /**
     * The first path holding an array wins, so a selector that points at an object or primitive is
     * skipped.
     */
    public static JsonArray firstJsonArray(JsonObject root, String... selectors) {
        for (String selector : selectors) {
            JsonArray object = getJsonArray(root, selector);
            if (object != null) {
                return object;
            }
        }

        return null;
    }

    /**
     * getAsJsonObject throws IllegalStateException when the element exists but is not an object,
     * so firstJsonObject stops on such a path instead of moving on.
     */
    public static JsonObject getJsonObject(JsonElement root, String key) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsJsonObject() : null;
    }

    public static JsonObject firstJsonObject(JsonElement root, String... selectors) {
        for (String selector : selectors) {
            JsonObject object = getJsonObject(root, selector);
            if (object != null) {
                return object;
            }
        }

        return null;
    }

    /**
     * A present array or object here makes Gson throw, as in getJsonObject.
     */
    public static JsonPrimitive getJsonPrimitive(JsonElement root, String key) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsJsonPrimitive() : null;
    }

    public static JsonPrimitive firstJsonPrimitive(JsonElement root, String... selectors) {
        for (String selector : selectors) {
            JsonPrimitive primitive = getJsonPrimitive(root, selector);
            if (primitive != null) {
                return primitive;
            }
        }

        return null;
    }

    public static long getLong(JsonElement root, String key) {
        return readLong(root, key, 0L);
    }

    private static long readLong(JsonElement root, String key, long defaultValue) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsLong() : defaultValue;
    }

    public static JsonObject getJsonObjectLower(JsonElement root, String key) {
        return getJsonObject(root, key.toLowerCase());
    }

    /**
     * Missing paths read as an empty string, not null.
     */
    public static String getString(JsonElement root, String key) {
        return readString(root, key, "");
    }

    public static String getStringLower(JsonElement root, String key) {
        return getString(root, key.toLowerCase(), "");
    }

    public static String getStringLowerOrDefault(JsonElement root, String key, String defaultValue) {
        return getString(root, key.toLowerCase(), defaultValue);
    }

    /**
     * getAsString renders numbers and booleans as text, so true comes back as "true".
     */
    private static String readString(JsonElement root, String key, String defaultValue) {
        JsonElement element = findElement(root, key);
        return element != null ? element.getAsString() : defaultValue;
    }
}
