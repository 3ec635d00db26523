/*
 * Groups an opinion, its collections, a summary comment and a JSON payload into a list entry of
 * type 4. The constructor eagerly turns the payload's RecentlyJoined and Leaders arrays into user
 * summary lists, so later reads don't parse JSON. The list id comes from the opinion, so the
 * entry's identity follows that opinion.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CountedList;

public class OpinionLeadersItem implements ListItem {

    private Opinion opinion;
    private final JsonArray collections;
    private final Comment summary;
    private final JsonObject payload;
    private CountedList<UserSummary> recentlyJoined;
    private CountedList<UserSummary> leaders;

    public OpinionLeadersItem(Opinion opinion, JsonArray collections, Comment summary, JsonObject payload) {
        this.opinion = opinion;
        this.collections = collections;
        this.summary = summary;
        this.payload = payload;

        // Both arrays must be in the payload. getAsJsonArray returns null for a missing key, and
        // looping over null throws NullPointerException. Each element becomes one UserSummary, in
        // array order.
        recentlyJoined = new CountedList<>(0, 0);
        for (JsonElement element : payload.getAsJsonArray("RecentlyJoined")) {
            recentlyJoined.add(new UserSummary(element));
        }
        leaders = new CountedList<>(0,0);
        for (JsonElement element : payload.getAsJsonArray("Leaders")) {
            leaders.add(new UserSummary(element));
        }
    }

    public Comment getSummary() {
        return summary;
    }

    public JsonObject getPayload() {
        return payload;
    }

    public CountedList<UserSummary> getLeaders() {
        return leaders;
    }

    public Opinion getOpinion() {
        return opinion;
    }

    public CountedList<UserSummary> getRecentlyJoined() {
        return recentlyJoined;
    }

    public JsonArray getCollections() {
        return collections;
    }

    @Override
    public long getItemId() {
        // opinionId is widened to long; opinion must be non-null for this to work.
        return opinion.opinionId;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public int getType() {
        return 4;
    }
}
