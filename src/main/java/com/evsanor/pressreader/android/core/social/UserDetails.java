/*
 * Gathers what a user profile shows: the publisher profile, follow statistics, opinions, trend
 * suggestions, saved articles and owned publication ids. load fills all but articles from one
 * profile JSON, setArticles adds those separately, and both return this so calls can be chained.
 */
package com.evsanor.pressreader.android.core.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.reading.nativeflow.model.CollectionList;
import com.evsanor.pressreader.android.reading.nativeflow.model.OpinionList;
import com.evsanor.pressreader.android.reading.nativeflow.model.TrendSuggestionList;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class UserDetails {
    public CollectionList articles;
    public OpinionList opinions;
    public TrendSuggestionList trends;
    public FollowStats followStats;
    public List<String> ownedPublications = new ArrayList<>();
    public PublisherProfile publisher;

    public UserDetails() {
    }

    public UserDetails setArticles(JsonArray jarray) {
        articles = CollectionList.fromJsonFiltered(jarray, true);
        return this;
    }

    public UserDetails load(JsonElement jprofile) {
        publisher = new PublisherProfile(JsonHelper.firstJsonObject(jprofile, "SocialInfo", "socialInfo"));
        // A private profile gets empty stats and zero-sized lists instead of parsing follower,
        // opinion and trend data, and followedByCurrentUser then becomes false.
        if (publisher.isProfilePrivate) {
            followStats = FollowStats.createEmpty();
            publisher.followedByCurrentUser = followStats.isFollowing;
            opinions = new OpinionList(0, 0);
            trends = new TrendSuggestionList(0, 0);
        } else {
            followStats = FollowStats.parse(JsonHelper.getJsonObject(jprofile, "UserFollowers"));
            // Overrides the value UserSummary read, so follow state comes from IsFollowing inside
            // UserFollowers.
            publisher.followedByCurrentUser = followStats.isFollowing;
            opinions = OpinionList.fromJson(JsonHelper.getJsonArray(jprofile, "Opinions.Items"),
                    JsonHelper.getIntOrZero(jprofile, "OpinionsTotal"));
            trends = TrendSuggestionList.fromJson(JsonHelper.getJsonArray(jprofile, "TrendsWhereUserIsLeader.Items"),
                    JsonHelper.getIntOrZero(jprofile, "TrendsWhereUserIsLeaderTotal"));
        }
        // Read for private and public profiles alike, and replaces the initial empty list rather
        // than adding to it.
        ownedPublications = JsonHelper.toStringList(JsonHelper.getJsonArray(jprofile, "ownedPublications"));
        return this;
    }
}
