/*
 * Rx function that passes each emitted value, cast to JsonElement, to
 * HomeFeedProvider.attachArticles together with the stored JsonArray and index, then emits that
 * same JsonArray. A value that is not a JsonElement fails the cast.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import io.reactivex.functions.Function;

public final class AppendArticlesFunction implements Function {
    public final HomeFeedProvider homeFeedProvider;
    public final JsonArray jsonArray;
    public final int index;

    public AppendArticlesFunction(HomeFeedProvider homeFeedProvider, JsonArray jsonArray, int index) {
        this.homeFeedProvider = homeFeedProvider;
        this.jsonArray = jsonArray;
        this.index = index;
    }

    @Override
    public final Object apply(Object object) {
        homeFeedProvider.attachArticles(jsonArray, this.index, (JsonElement) object);
        return jsonArray;
    }
}
