/*
 * Builds the feed requests: home feed items and their paging token, category feeds, similar
 * articles, monitor articles and a preload feed. Most methods add query parameters to an
 * ApiRequest and return the Single from get2. getPreloadedFeed is the exception: it blocks the
 * calling thread and keeps its result in PoolHolder.pool for fifteen minutes, under a shared lock.
 */
package com.evsanor.pressreader.android.core.net;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HomeFeedApi {
    /**
     * Guards the read, fetch and store sequence in getPreloadedFeed, so concurrent callers wait
     * for one fetch and then find its stored result.
     */
    private static final Object preloadLock = new Object();

    public static Completable updateHomeFeedToken(final String token) {
        JsonObject object = new JsonObject();
        object.addProperty("token", token);
        return Completable.fromSingle(new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                "v1/homefeed/token")
                .setJsonBody(object).put());

    }

    /**
     * A reply without a token field maps to an empty string rather than an error.
     */
    public static Single<String> getHomeFeedToken() {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                "v1/homefeed/token")
                .get2()
                .map(el -> JsonHelper.getString(el, "token", ""));
    }

    /**
     * Same request as getHomeFeedWithLimit, but it sends limit 0 instead of 20.
     */
    public static Single<JsonElement> getHomeFeed(int direction, String token, String injectArticleId, boolean hasNmg) {
        return requestHomeFeed(direction, token, injectArticleId, 0, hasNmg);
    }

    public static Single<JsonElement> getCategoryFeed(int offset, int limit, String categoryId, String feedLanguage) {
        // For example, categoryId "c1" with language "fr" gives
        // v1/categories/c1/locales/fr/feed/items. A null or empty language drops the locales
        // segment.
        String path = TextUtils.isEmpty(feedLanguage) ? String.format("v1/categories/%s/feed/items", categoryId) : String.format("v1/categories/%s/locales/%s/feed/items", categoryId, feedLanguage);

        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                path)
                .addQueryParam("limit", String.valueOf(limit))
                .addQueryParam("offset", String.valueOf(offset))
                .addQueryParam("articleFields", Integer.toString(AppIdProvider.getAppId()))
                .get2();
    }

    public static Single<JsonElement> getHomeFeedWithLimit(int direction, String token, String injectArticleId, boolean hasNmg) {
        return requestHomeFeed(direction, token, injectArticleId, 20, hasNmg);
    }

    /**
     * articleFields carries the app id from AppIdProvider, and include carries hasNmg as "true" or
     * "false".
     */
    private static Single<JsonElement> requestHomeFeed(int direction, String token, String injectArticleId, int limit, boolean hasNmg) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                "v1/homefeed/items")
                .addQueryParam("direction", String.valueOf(direction))
                .addQueryParam("token", token)
                .addQueryParam("limit", String.valueOf(limit))
                .addQueryParam("include", Boolean.toString(hasNmg))
                .addQueryParam("injectArticleId", injectArticleId)
                .addQueryParam("articleFields", Integer.toString(AppIdProvider.getAppId()))
                .get2();
    }

    public static Single<JsonElement> getSimilarArticles(Service service, int offset, int limit, String articleId) {
        return new ApiRequest(service, String.format("articles/%s/similars", articleId))
                .addQueryParam("limit", String.valueOf(limit))
                .addQueryParam("offset", String.valueOf(offset))
                .get2();
    }

    /**
     * Blocks on the network through blockingGet, so it must run on a thread that may block.
     * Returns null for a null or offline service, a null cache key or any fetch failure, so
     * callers must handle null. forceReload skips the cache lookup but still stores the fresh
     * result.
     */
    public static JsonElement getPreloadedFeed(boolean forceReload, Service service) {
        if (service == null || service.isOffline())
            return null;
        ApiRequest apiRequest = new ApiRequest(service, "preload");
        String itemKey = apiRequest.getCacheKey();
        JsonElement feed = null;
        if (itemKey == null)
            return null;

        synchronized (preloadLock) {
            if (!forceReload) {
                feed = (JsonElement) PoolHolder.pool.get(itemKey);
            }
            if (feed == null) {
                try {
                    feed = apiRequest.get2().blockingGet();
                } catch (Throwable ex) {
                    return null;
                }
                if (feed != null) {
                    // The expiry is an absolute time in milliseconds: the current time plus 900000
                    // ms.
                    long expiration = new Date().getTime() + TimeUnit.MINUTES.toMillis(15);
                    PoolHolder.pool.put(itemKey, expiration, feed);
                }
            }
        }
        return feed;
    }

    public static Single<JsonElement> getMonitorArticles(Service service, String feedToken, long monitorId, int pageSize) {
        return new ApiRequest(service, "TopNewsFeed/GetMonitorArticles")
                .addQueryParam("dir", "1")
                .addQueryParam("showSame", "true")
                .addQueryParam("pageSize", String.valueOf(pageSize))
                .addQueryParam("monitor", String.valueOf(monitorId))
                .addQueryParam("token", feedToken)
                .get2();
    }

}
