/*
 * RxJava map step that takes a JSON response and has DataProvider.attachArticlesTo apply it to the
 * item list captured at construction. It emits that captured list, not the response.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonElement;

import io.reactivex.functions.Function;

import java.util.List;

public final class AttachArticlesFunction implements Function {
    public final DataProvider dataProvider;
    public final List items;

    public AttachArticlesFunction(DataProvider dataProvider, List items) {
        this.dataProvider = dataProvider;
        this.items = items;
    }

    @Override
    public final Object apply(Object response) {
        this.dataProvider.attachArticlesTo(this.items, (JsonElement) response);
        return this.items;
    }
}
