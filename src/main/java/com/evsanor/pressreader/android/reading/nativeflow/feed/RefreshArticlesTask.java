/*
 * Callable that, when called, runs HomeFeedProvider.sortJsonArray on the stored JsonArray with the
 * stored index and returns that same array, letting the work be deferred until a caller invokes
 * it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;

import java.util.concurrent.Callable;

public final class RefreshArticlesTask implements Callable {
    public final HomeFeedProvider homeFeedProvider;
    public final JsonArray jsonArray;
    public final int index;

    public RefreshArticlesTask(HomeFeedProvider homeFeedProvider, JsonArray jsonArray, int index) {
        this.homeFeedProvider = homeFeedProvider;
        this.jsonArray = jsonArray;
        this.index = index;
    }

    @Override
    public final Object call() {
        homeFeedProvider.sortJsonArray(jsonArray, this.index);
        return jsonArray;
    }
}
