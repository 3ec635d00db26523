/*
 * Holds a profile's follower and followed-user lists plus whether the current user follows it,
 * either all empty or parsed from a JSON object with capitalized keys.
 */
package com.evsanor.pressreader.android.core.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.reading.nativeflow.model.CountedList;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.List;

public class FollowStats {
    public CountedList<UserSummary> followers;
    public CountedList<UserSummary> follows;
    public boolean isFollowing;

    public static FollowStats createEmpty() {
        FollowStats out = new FollowStats();
        out.isFollowing = false;
        out.followers = new CountedList<>(0, 0);
        out.follows = new CountedList<>(0, 0);
        return out;
    }

    public static FollowStats parse(JsonElement fs) {
        FollowStats out = new FollowStats();
        out.isFollowing = JsonHelper.getBoolean(fs, "IsFollowing");

        JsonArray jsonFollowers = JsonHelper.getJsonArray(fs, "Followers");

        // The second argument is the total minus the other count, missing counts reading as zero:
        // with 5 Followers entries, FollowersTotal 10 and FollowersOtherCount 3, the list is built
        // as (5, 7).
        out.followers = new CountedList<>(jsonFollowers.size(), JsonHelper.getIntOrZero(fs, "FollowersTotal") - JsonHelper.getIntOrZero(fs, "FollowersOtherCount"));
        addProfiles(jsonFollowers, out.followers);

        JsonArray jsonFollows = JsonHelper.getJsonArray(fs, "Follows");

        out.follows = new CountedList<>(jsonFollows.size(), JsonHelper.getIntOrZero(fs, "FollowsTotal") - JsonHelper.getIntOrZero(fs, "FollowsOtherCount"));
        addProfiles(jsonFollows, out.follows);

        return out;
    }

    /**
     * Appends one UserSummary per element in array order; each element picks its own key casing in
     * UserSummary.
     */
    private static void addProfiles(JsonArray jsonArray, List<UserSummary> outList) {
        for (JsonElement jel : jsonArray) {
            UserSummary profile = new UserSummary(jel);
            outList.add(profile);
        }
    }
}
