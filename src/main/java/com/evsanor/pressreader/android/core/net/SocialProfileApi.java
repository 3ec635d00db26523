/*
 * Calls the social profile endpoints: current profile and settings, follow and unfollow, a
 * profile's feed, the full profile, the followers and follows lists, and the profile background
 * image. Most methods use the default service from AppContainer; getCurrentProfile(Service),
 * follow, unfollow and setBackgroundImage take the service explicitly. Follow changes are
 * announced on RxBus keyed by profile id. setBackgroundImage chains onto
 * ImageUploadApi.uploadImage.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.events.NamedValue;
import com.evsanor.pressreader.android.core.social.FollowStats;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.InputStream;
import java.net.URLEncoder;

public class SocialProfileApi {
    /**
     * Resolves the default service at call time, then delegates.
     */
    public static Single<JsonElement> getCurrentProfile() {
        return getCurrentProfile(AppContainer.peekInstance().getAccount().getDefaultService());
    }

    /** The profile of the service's own account. */
    public static Single<JsonElement> getCurrentProfile(Service service) {
        return new ApiRequest(service, "social/profiles/current")
                .get2();
    }

    public static Single<JsonElement> getUserSettings() {
        return new ApiRequest(
                AppContainer.peekInstance().getAccount().getDefaultService(),
                "user/settings")
                .get2();
    }

    public static Single<FollowStats> follow(Service service, String profileId) {
        return changeFollowState(service, profileId, "follow");
    }

    public static Single<FollowStats> unfollow(Service service, String profileId) {
        return changeFollowState(service, profileId, "unfollow");
    }

    /**
     * For example, follow with "p1" posts to social/profiles/p1/follow. The info object is parsed
     * on the computation scheduler, and a NamedValue with the profile id and new FollowStats is
     * posted only after a successful parse.
     */
    private static Single<FollowStats> changeFollowState(Service service, String profileId, String operation) {
        return new ApiRequest(service, "social/profiles/" + profileId + "/" + operation)
                .post()
                .observeOn(Schedulers.computation())
                .map(json -> FollowStats.parse(json.getAsJsonObject().get("info")))
                .doOnSuccess((FollowStats stats) -> RxBus.getInstance().post(new NamedValue(profileId, stats)));
    }

    /**
     * The profile id is URL-encoded into the path. direction is fixed at 1, and getComments is
     * passed to setVerifyClient.
     */
    public static Single<JsonElement> getProfileFeed(String profileId, String bookmarkId, boolean getComments, String feedToken, int limitPerPage) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(), "social/profiles/" + URLEncoder.encode(profileId) + "/feed")
                .addQueryParam("direction", "1")
                .addQueryParam("token", feedToken)
                .addQueryParam("pageSize", String.valueOf(limitPerPage))
                .addQueryParam("bookmarkId", bookmarkId)
                .setVerifyClient(getComments)
                .get2();
    }

    public static Single<JsonElement> getFullProfile(String profileId) {
        return new ApiRequest(
                AppContainer.peekInstance().getAccount().getDefaultService(),
                "social/profiles/" + URLEncoder.encode(profileId) + "/full")
                .get2();
    }

    /**
     * SocialInfo feeds the UserSummary. The follow flag is read from the whole reply with the
     * dotted key UserFollowers.IsFollowing through JsonHelper.getBoolean.
     */
    public static Single<UserSummary> getFullProfileWithFollowState(String profileId) {
        return new ApiRequest(
                AppContainer.peekInstance().getAccount().getDefaultService(),
                "social/profiles/" + URLEncoder.encode(profileId) + "/full")
                .get2()
                .map((JsonElement json) -> {
                    JsonObject object = json.getAsJsonObject();
                    final UserSummary summary = new UserSummary(object.get("SocialInfo"));
                    summary.followedByCurrentUser = JsonHelper.getBoolean(json, "UserFollowers.IsFollowing");
                    return summary;
                });
    }

    /**
     * skip and take page through the list; for example, skip 20 with take 20 asks for the second
     * page of twenty. orderBy is fixed at 3 and useContentProxy at true. getFollows sends the same
     * parameters to the follows path.
     */
    public static Single<JsonElement> getFollowers(String profileId, int skip, int take, String filter) {
        return new ApiRequest(
                AppContainer.peekInstance().getAccount().getDefaultService(),
                "social/profiles/" + URLEncoder.encode(profileId) + "/followers")
                .addQueryParam("useContentProxy", "true")
                .addQueryParam("skip", String.valueOf(skip))
                .addQueryParam("take", String.valueOf(take))
                .addQueryParam("filter", filter)
                .addQueryParam("orderBy", "3")
                .get2();
    }

    public static Single<JsonElement> getFollows(String profileId, int skip, int take, String filter) {
        return new ApiRequest(
                AppContainer.peekInstance().getAccount().getDefaultService(),
                "social/profiles/" + URLEncoder.encode(profileId) + "/follows")
                .addQueryParam("useContentProxy", "true")
                .addQueryParam("skip", String.valueOf(skip))
                .addQueryParam("take", String.valueOf(take))
                .addQueryParam("filter", filter)
                .addQueryParam("orderBy", "3")
                .get2();
    }

    public static Single<String> setBackgroundImage(Service service, String fileType, InputStream stream, MultipartUploader.ProgressListener listener) {
        // The transformation object is {"scale":17,"translate":{"x":0,"y":0}}. It is built once,
        // before the upload starts, and placed in the request body.
        final JsonElement transformations = new JsonHelper.JsonObjectBuilder()
                .addNumber("scale", 17)
                .add("translate", new JsonHelper.JsonObjectBuilder()
                        .addNumber("x", 0)
                        .addNumber("y", 0)
                        .build()
                ).build();
        return ImageUploadApi.uploadImage(service, "channel-bg-images", fileType, stream, listener)
                .flatMap(id -> {
                    // The input stream is closed only once the upload yields an id, before the
                    // background image request is built.
                    StreamUtils.closeQuietly(stream);
                    // The final result is the ImageId field of this POST's reply, with a capital
                    // I, not the id returned by the upload.
                    return new ApiRequest(service, "v1/social/profiles/current/backgroundimage")
                            .setJsonBody(new JsonHelper.JsonObjectBuilder()
                                    .addString("imageId", id)
                                    .add("transformations", transformations)
                                    .build())
                            .post();
                }).map((JsonElement json) -> json.getAsJsonObject().get("ImageId").getAsString());
    }
}
