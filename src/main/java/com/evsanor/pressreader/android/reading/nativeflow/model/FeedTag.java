/*
 * Models a feed tag that is read from JSON by id and creation date, with its display name set
 * separately. It also provides static helpers that find the earliest date among tags and join
 * their names into a comma-separated label.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedTag {
    /**
     * This formatter is shared by all instances and is used to parse `createdDate`.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private String id;
    private String name;
    private String createdDate;
    private Date date;

    /**
     * The constructor does not set the name. It stays null until `setName` is called.
     */
    public FeedTag(JsonObject jsonTag) {
        this.id = JsonHelper.getString(jsonTag, "id");
        this.createdDate = JsonHelper.getString(jsonTag, "createdDate");
    }

    /**
     * The search starts from the current time, so an empty collection returns now, and a tag dated
     * later than now never replaces it.
     */
    public static Date earliestDate(java.util.Collection<FeedTag> allTags) {
        Date oldest = new Date();
        for (FeedTag tag : allTags) {
            if (tag.getDate().before(oldest)) {
                oldest = tag.getDate();
            }
        }
        return oldest;
    }

    /**
     * Skips tags whose id is "channel" and removes the trailing separator. For example, names A
     * and B build "A, B, ", trimming gives "A, B," and the final cut gives "A, B".
     */
    public static String joinNames(java.util.Collection<FeedTag> allTags) {
        String result = "";
        for (FeedTag tag : allTags) {
            if (!tag.getId().equals("channel")) {
                result += tag.getName() + ", ";
            }
        }

        String trimmed = result.trim();
        if (trimmed.endsWith(",")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        return trimmed;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses the date lazily on first use and caches it. A missing or malformed date falls back to
     * the current time, and that time is then cached as well.
     */
    public Date getDate() {
        if (date == null) {
            try {
                date = dateFormat.parse(createdDate);
            } catch (Exception e) {
                date = new Date();
            }
        }

        return date;
    }

    public void setName(String name) {
        this.name = name;
    }
}
