/*
 * Callable that runs DataProvider.processArray on a fixed JSON id array and returns that same
 * array, so the work can be wrapped by a reactive fromCallable.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;

import java.util.concurrent.Callable;

public final class ProcessArrayCallable implements Callable {
    public final DataProvider dataProvider;
    public final JsonArray missingIds;

    public ProcessArrayCallable(DataProvider dataProvider, JsonArray missingIds) {
        this.dataProvider = dataProvider;
        this.missingIds = missingIds;
    }

    @Override
    public final Object call() {
        this.dataProvider.processArray(this.missingIds);
        return this.missingIds;
    }
}
