package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import io.reactivex.Observable;

import java.util.List;

/**
 * Base class for Feed Sources.
 */
public abstract class FeedSource extends DataProvider {

    /**
     * Constructs new Feed source instance.
     *
     * @param service user selected service
     */
    public FeedSource(Service service) {
        super(service);
    }

    public abstract Observable<List<ListItem>> fetchPage();

    /**
     * Items from a load go to the front of the list in the order received. For example, loaded [a,
     * b] and batch [c, d] give [c, d, a, b].
     */
    public List onItemsLoaded(List list) {
        prependItems(list);
        return list;
    }

    /**
     * Items are inserted before detail loading starts on them.
     */
    private List prependItems(List moreItems) {
        items.addAll(0, moreItems);
        loadArticleDetails(moreItems);
        return moreItems;
    }


    // Fetches a page and puts its items in front of the loaded ones
    public Observable<List<ListItem>> loadLatest() {
        return fetchPage()
                .map(new ResultAppender(this))
                .map(createResultMapper(false));
    }
}
