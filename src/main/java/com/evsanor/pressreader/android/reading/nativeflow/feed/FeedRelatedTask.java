/*
 * Wraps a ProfileFeedSource call as a Callable: call() runs preloadBlocks with the captured items
 * and result lists, then returns that same result list as preloadBlocks left it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import java.util.List;
import java.util.concurrent.Callable;

public final class FeedRelatedTask implements Callable {
    public final ProfileFeedSource source;

    public final List items;

    public final List result;

    public FeedRelatedTask(ProfileFeedSource relatedFeedSource, List items, List result) {
        this.source = relatedFeedSource;
        this.items = items;
        this.result = result;
    }

    @Override
    public final Object call() {
        source.preloadBlocks(items, result);
        return result;
    }
}
