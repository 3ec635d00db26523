/*
 * Map step for FeedSource.loadLatest: the page goes to onItemsLoaded, which prepends it to the
 * feed's items, and the same list is passed on.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import io.reactivex.functions.Function;

import java.util.List;

public final class ResultAppender implements Function {

    public final FeedSource feed;

    public ResultAppender(FeedSource feed) {
        this.feed = feed;
    }

    @Override
    public final Object apply(Object obj) {
        List<ListItem> itemList = (List<ListItem>) obj;
        this.feed.onItemsLoaded(itemList);
        return itemList;
    }
}
