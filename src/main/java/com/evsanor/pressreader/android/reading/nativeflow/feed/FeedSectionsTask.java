package com.evsanor.pressreader.android.reading.nativeflow.feed;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs CategoryFeed.resolveCovers on the captured lists and returns the items list itself, as
 * resolveCovers left it.
 */
public final class FeedSectionsTask implements Callable {
    public final CategoryFeed feed;

    public final List sections;

    public final List items;

    public FeedSectionsTask(CategoryFeed categoryFeed, List sections, List items) {
        this.feed = categoryFeed;
        this.sections = sections;
        this.items = items;
    }

    @Override
    public final Object call() {
        feed.resolveCovers(sections, items);
        return items;
    }
}
