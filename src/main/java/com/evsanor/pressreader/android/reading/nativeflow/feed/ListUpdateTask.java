/*
 * Deferred call for Observable.fromCallable that runs HomeFeedProvider.attachMissingSections on
 * the two lists and returns the second list unchanged.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import java.util.List;
import java.util.concurrent.Callable;

public final class ListUpdateTask implements Callable {

    public final HomeFeedProvider editor;
    public final List first;
    public final List second;

    public ListUpdateTask(HomeFeedProvider feedProvider, List contents, List result) {
        editor = feedProvider;
        first = contents;
        second = result;
    }

    @Override
    public final Object call() {
        HomeFeedProvider feedProvider = editor;
        List contents = first;
        List result = second;

        feedProvider.attachMissingSections(contents, result);
        return result;
    }
}
