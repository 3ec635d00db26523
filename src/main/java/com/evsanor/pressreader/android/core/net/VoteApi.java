/*
 * Sends article votes and reads vote counts for the given Service, returning each result as three
 * ints in the order Vote, LikeItVotes, HateItVotes. Both vote and getVotes post an ArticleVotes
 * event with the article id and counts on RxBus when they succeed. voteAndNotify builds on vote
 * and also writes the counts into the Article itself.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.markers.ArticleVotes;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

public class VoteApi {

    /**
     * The article's root id is used. On success the counts are pushed into the article in
     * the order Vote, LikeItVotes, HateItVotes.
     */
    public static Completable voteAndNotify(final Article article, int voteType, Service service) {
        final String articleId = article.getRootArticleId();
        // The bus event from vote fires before the article is updated here, because vote's own
        // doOnSuccess sits upstream of this one.
        return vote(service, articleId, voteType)
                .doOnSuccess(new Consumer<int[]>() {
                    @Override
                    public void accept(int[] votes) throws Exception {
                        article.setSpan(votes[0], votes[1], votes[2]);
                    }
                }).ignoreElement();
    }

    public static Single<int[]> vote(final Service service, final String articleId, int voteType) {
        return new ApiRequest(service, "social/vote")
                .addQueryParam("id", articleId)
                .addQueryParam("vote", String.valueOf(voteType))
                .get2()
                .map(new Function<JsonElement, int[]>() {
                    @Override
                    public int[] apply(final JsonElement response) throws Exception {

                        // Each of the three fields must be present and numeric; an absent one
                        // makes get return null and the mapping throw, failing the Single without
                        // posting an event.
                        final JsonObject votes = response.getAsJsonObject();
                        return new int[]{
                                votes.get("Vote").getAsInt(),
                                votes.get("LikeItVotes").getAsInt(),
                                votes.get("HateItVotes").getAsInt()
                        };
                    }
                })
                .doOnSuccess(new Consumer<int[]>() {
                    @Override
                    public void accept(int[] votes) throws Exception {
                        // Posted with the id passed in, which for voteAndNotify is the root
                        // article id.
                        RxBus.getInstance().post(new ArticleVotes(articleId, votes));
                    }
                });
    }

    /**
     * Reads counts without voting, parsed into the same three-slot array as vote and broadcast the
     * same way.
     */
    public static Single<int[]> getVotes(final Service service, final String articleId) {
        return new ApiRequest(service, "social/get")
                .addQueryParam("id", articleId)
                .get2()
                .map(e -> {
                    final JsonObject votes = e.getAsJsonObject();
                    return new int[]{
                            votes.get("Vote").getAsInt(),
                            votes.get("LikeItVotes").getAsInt(),
                            votes.get("HateItVotes").getAsInt()
                    };
                }).doOnSuccess(i -> RxBus.getInstance().post(new ArticleVotes(articleId, i)));
    }
}
