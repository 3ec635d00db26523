package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.OpinionsInfo;

import io.reactivex.Single;

import java.net.URLEncoder;

/**
 * Opinion endpoints on the online-view API of the current account, under "opinions/" as
 * Opinion.getMapUrl builds its map.
 */
public class OpinionApi {

    private static Service service() {
        return AppContainer.peekInstance().getAccount().getCurrentService();
    }

    /**
     * A page of the opinion's leading users; the reply holds them under "Items".
     */
    public static Single<JsonElement> getLeaders(long opinionId, int offset, int limit) {
        return getUsers(opinionId, "leaders", offset, limit);
    }

    public static Single<JsonElement> getFollowers(long opinionId, int offset, int limit) {
        return getUsers(opinionId, "followers", offset, limit);
    }

    private static Single<JsonElement> getUsers(long opinionId, String list, int offset, int limit) {
        return new ApiRequest(service(), "opinions/" + opinionId + "/" + list)
                .addQueryParam("offset", String.valueOf(offset))
                .addQueryParam("limit", String.valueOf(limit))
                .get();
    }

    /**
     * The reply carries the opinion's new state, which is copied into the given opinion; that same
     * object is emitted.
     */
    @SuppressWarnings("unchecked")
    public static Single<Opinion> setFollowed(Opinion opinion, boolean follow) {
        return new ApiRequest(service(), "opinions/" + opinion.opinionId + "/" + (follow ? "follow" : "unfollow"))
                .post()
                .map(new OpinionApplyFunction(opinion));
    }

    static void applyFollowState(Opinion opinion, JsonElement json) {
        Opinion state = new Opinion(json.getAsJsonObject());
        opinion.followedByCurrentUser = state.followedByCurrentUser;
        opinion.followerCount = state.followerCount;
        opinion.visibleFollowerCount = state.visibleFollowerCount;
    }

    /**
     * Files the opinion text from the article's composer (an empty id from the opinion flow); the
     * reply is the opinion.
     */
    public static Single<Opinion> postComment(String opinionText, String articleId) {
        JsonObject body = new JsonObject();
        body.addProperty("opinion", opinionText);
        body.addProperty("articleId", articleId);
        return new ApiRequest(service(), "opinions/")
                .setJsonBody(body)
                .post()
                .map(json -> new Opinion(json.getAsJsonObject()));
    }

    /**
     * Opinions matching the text, the user's own ones apart.
     */
    public static Single<OpinionsInfo> searchSuggested(String text) {
        return new ApiRequest(service(), "opinions/suggested")
                .addQueryParam("text", text)
                .get()
                .map(json -> new OpinionsInfo(json.getAsJsonObject()));
    }

    /**
     * A page of the ids of articles filed under the opinion, under "ArticleIds".
     */
    public static Single<JsonElement> getArticles(long opinionId, int offset) {
        return new ApiRequest(service(), "opinions/" + opinionId + "/articles")
                .addQueryParam("offset", String.valueOf(offset))
                .get();
    }

    public static Single<JsonElement> getOpinionByWebname(String webName) {
        return new ApiRequest(service(), "opinions/webname/" + URLEncoder.encode(webName).replace("+", "%20"))
                .get();
    }
}
