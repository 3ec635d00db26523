/*
 * Feed of articles similar to one source article, fetched 20 at a time from HomeFeedApi.
 * pageOffset moves on with each non-empty page; an empty page sets exhausted and yields a single
 * EndOfListItem. The first page gets a copy of the source article inserted as its header.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Paged article feed with the source article as header
 */

public class PagedFeed extends BaseFeed implements Cloneable {

    private Article section;
    private int pageOffset;

    public PagedFeed(Article section){
        super(AppContainer.peekInstance().getAccount().getCurrentService());
        this.section = section;
    }

    @Override
    public String getDisplayTitle() {
        // The title string resource is formatted with the source article's priority.
        return AppContainer.peekInstance().getAppContext().getString(StringIds.pagedFeedTitle, section.priority);
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        int pageSize = 20;
        // The source article's display name is the query; the request retries up to 3 times.
        return HomeFeedApi.getSimilarArticles(service, pageOffset, pageSize, section.getDisplayName())
                .retry(3L).observeOn(Schedulers.computation())
                .flatMap(this::parsePage)
                .toObservable();
    }


    @Override
    protected String getEndpoint() {
        return "profile";
    }

    private SingleSource<List<ListItem>> parsePage(JsonElement response) {
        JsonObject resultObject = response.getAsJsonObject();

        if (resultObject.has("Items")) {
            JsonElement items = resultObject.get("Items");
            if (items.isJsonArray()) {
                JsonArray array = items.getAsJsonArray();
                if (array.size() == 0) {
                    exhausted = true;
                    List<ListItem> list = new ArrayList<>();
                    list.add(new EndOfListItem());
                    return Single.just(list);
                }

                // Captured before the offset moves, so only the page fetched at offset 0 gets the
                // header.
                final boolean shouldAddHeader = pageOffset == 0;

                // The offset moves by the entry count plus one; a first page of 20 entries moves
                // it from 0 to 21.
                pageOffset += array.size()+1;

                return parseItems(array).doOnSuccess(it -> addHeaderIfFirst(shouldAddHeader, it));
            }
        }

        // A reply without an Items array fails the page but leaves exhausted unset.
        return Single.error(new IOException("Something went wrong"));
    }


    private void addHeaderIfFirst(boolean shouldAddHeader, List<ListItem> it) {
        if (shouldAddHeader) {
            // The header is a clone without children and with priority 0, shown with view type 2
            // at position 101 and inserted at index 0.
            Article header = section.clone();
            header.clearChildren();
            header.priority = 0;
            ArticleBlock listItem = new ArticleBlock(header);
            listItem.setViewType(2);
            listItem.setPosition(101);
            it.add(0, listItem);
        }
    }
}
