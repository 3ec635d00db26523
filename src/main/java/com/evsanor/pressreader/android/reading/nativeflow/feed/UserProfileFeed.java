/*
 * Pages through a user's social profile feed, 20 entries per request, using the page token and
 * exhausted flag kept by BaseFeed. The FeedItems of each response become list items through
 * loadMissingData, with the profile id as a parameter. The returned Token is the position for the
 * next request.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserProfileFeed extends BaseFeed {
    private UserSummary userSummary;
    /**
     * Passed to the feed request as its private-entries switch.
     */
    private final boolean includePrivate;

    public UserProfileFeed(Service service, UserSummary user, boolean includePrivate) {
        super(service);

        this.userSummary = user;
        this.includePrivate = includePrivate;
    }

    private Single<List<ListItem>> parseFeedPage(JsonElement response) {
        JsonObject jsonObject = response.getAsJsonObject();

        if (jsonObject.has("FeedItems")) {
            JsonElement feedItems = jsonObject.get("FeedItems");

            if (feedItems.isJsonArray()) {
                JsonArray array = feedItems.getAsJsonArray();

                // An empty page ends the feed: exhausted is set and only an end marker is emitted.
                if (array.size() == 0) {
                    exhausted = true;
                    List<ListItem> listItems = new ArrayList<>();
                    listItems.add(new EndOfListItem());

                    return Single.just(listItems);
                }

                // The token is stored before details load, so the next createSource continues from
                // it.
                pageToken = jsonObject.get("Token").getAsString();
                return loadMissingData(array, createRequestParams());
            }
        }

        // Reached when FeedItems is missing or not an array. The error is raised after retry, so
        // it is not retried.
        return Single.error(new IOException("Something went wrong"));
    }

    @Override
    public String getDisplayTitle() {
        return userSummary.nickname;
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        // Network failures are resubscribed up to three more times, and parsing runs on the
        // computation scheduler.
        return SocialProfileApi.getProfileFeed(userSummary.profileId, null, includePrivate, pageToken, 20)
                .retry(3L)
                .observeOn(Schedulers.computation())
                .flatMap(response -> parseFeedPage(response))
                .toObservable();
    }

    @Override
    protected HashMap<String, String> createRequestParams() {
        return new HashMap<String, String>() {{
            put("socialProfileId", userSummary.profileId);
        }};
    }

    @Override
    protected String getEndpoint() {
        return "profile";
    }
}
