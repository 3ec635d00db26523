/*
 * Calls the posts endpoints to create, fetch, update, publish and delete article drafts. JSON
 * responses are turned into ArticleDraft with Gson. The write calls return Completables that
 * ignore the response body.
 */
package com.evsanor.pressreader.android.core.net;

import io.reactivex.Completable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.article.model.ArticleDraft;
import com.evsanor.pressreader.android.core.Service;

import io.reactivex.Completable;
import io.reactivex.functions.Function;
import io.reactivex.Single;

public class PostService {
    /**
     * Although named getPosts, this POSTs to posts with no body and reads the response as a single
     * draft.
     */
    public static Single<ArticleDraft> getPosts(Service service) {
        return new ApiRequest(service, "posts")
                .post()
                .map(new Function<JsonElement, ArticleDraft>() {
                    @Override
                    public ArticleDraft apply(JsonElement jsonElement) {
                        return new Gson().fromJson(jsonElement, ArticleDraft.class);
                    }
                });
    }

    public static Single<ArticleDraft> getPost(Service service, String path) {
        return new ApiRequest(service, "posts/" + path)
                .get()
                .map(new Function<JsonElement, ArticleDraft>() {
                    @Override
                    public ArticleDraft apply(JsonElement jsonElement) {
                        return new Gson().fromJson(jsonElement, ArticleDraft.class);
                    }
                });
    }

    /**
     * andThen subscribes to the publish request only after updatePost completes, so a failed save
     * stops the chain before publishing. Both paths use draft.getArticleId().
     */
    public static Completable publishPost(Service service, ArticleDraft draft) {
        return PostService.updatePost(service, draft)
                .andThen(new ApiRequest(service, "posts/publish/" + draft.getArticleId())
                        .post()
                        .ignoreElement());
    }

    /**
     * Serializes the whole draft as the JSON body and PUTs it to posts/ followed by the article
     * id.
     */
    public static Completable updatePost(Service service, ArticleDraft draft) {
        return new ApiRequest(service, "posts/" + draft.getArticleId())
                .setBodyAsJson(draft)
                .put()
                .ignoreElement();
    }

    public static Completable deletePost(Service service, String postId) {
        return new ApiRequest(service, "posts/" + postId)
                .delete()
                .ignoreElement();
    }
}
