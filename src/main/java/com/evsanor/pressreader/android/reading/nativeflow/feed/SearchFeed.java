/*
 * Provides article search results as list items, choosing on each load between the remote search
 * service and the on-device index. Remote results come in pages of 20, counted by page, and each
 * page's region ids become article items through fetched details. The local index returns
 * everything at once. The exhausted flag ends paging on both paths, and refresh clears it together
 * with the page counter. When nothing was found at all, a loading item is shown instead of an end
 * marker.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.ArticleSearchRequests;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.LoadingItem;
import com.evsanor.pressreader.android.search.SearchQuery;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SearchFeed extends DataProvider {
    private final SearchQuery query;
    /**
     * Zero-based index of the next remote page. It advances only when a page brings items.
     */
    private int page;
    private boolean exhausted;



    public SearchFeed(Service service, SearchQuery query) {
        super(service);
        this.query = query;
    }

    private Observable<List<ListItem>> loadLocalResults() {
        return Observable.fromCallable(this::searchLocalIndex);
    }

    /**
     * Failed requests are resubscribed up to three more times before the error reaches the
     * subscriber.
     */
    private Observable<List<ListItem>> loadRemoteResults() {
        return ArticleSearchRequests.searchArticles(query, 20, page)
                .retry(3L)
                .observeOn(Schedulers.computation())
                .flatMapObservable(new Function<JsonElement, Observable<List<ListItem>>>() {
                    @Override
                    public Observable<List<ListItem>> apply(JsonElement response) {
                        JsonObject jsonObject = response.getAsJsonObject();
                        if (jsonObject.has("Items")) {
                            JsonElement items = jsonObject.get("Items");
                            // A non-empty Items array counts as a page. page moves on before
                            // details load, so the next call asks for the following page.
                            if (items.isJsonArray() && items.getAsJsonArray().size() > 0) {
                                JsonArray jsonArray = items.getAsJsonArray();
                                page++;
                                return loadMissingData(jsonArray, createRequestParams()).toObservable();
                            }
                            // Empty or non-array Items ends paging. If page is still 0 the query
                            // found nothing and a LoadingItem is shown; after earlier pages an
                            // EndOfListItem closes the list.
                            exhausted = true;
                            List<ListItem> listItems = new ArrayList<>();

                            if (page == 0) {
                                listItems.add(new LoadingItem());
                            }
                            else {
                                listItems.add(new EndOfListItem());
                            }
                            return Observable.just(listItems);
                        }
                        // Reached when the response has no Items field.
                        return Observable.error(new IOException("Something went wrong"));
                    }
                });
    }

    /**
     * Reads every local match in one call, so the feed is exhausted straight away. Three matches
     * give three ArticleBlocks and an end marker; none gives only a LoadingItem.
     */
    private List searchLocalIndex() {
        exhausted = true;
        List<Article> results = AppContainer.peekInstance().getSearchProvider().findArticles(query);
        List<ListItem> listItems = new ArrayList<>(results.size());

        if (results.isEmpty()) {
            listItems.add(new LoadingItem());
        }
        else {
            for (Article article : results) {
                listItems.add(new ArticleBlock(article));
            }

            listItems.add(new EndOfListItem());
        }

        return listItems;
    }

    @Override
    public boolean isExhausted() {
        return exhausted;
    }

    @Override
    public void refresh() {
        exhausted = false;
        page = 0;
    }

    public String getQueryText() {
        return query.getQuery();
    }

    @Override
    protected Single<List<ListItem>> loadMissingData(JsonArray items, HashMap<String, String> params) {
        HashSet<String> ids = new HashSet<>();
        for(JsonElement je : items) {
            JsonObject jo = je.getAsJsonObject();
            // Only entries with a non-null RegionId are kept. Each kept entry gets Id and Type 1
            // written in place, and duplicate region ids collapse in the set.
            if (jo.get("RegionId") != null && !jo.get("RegionId").isJsonNull()) {
                String id = jo.get("RegionId").getAsString();
                jo.addProperty("Id", id);
                jo.addProperty("Type", 1);
                ids.add(id);
            }
        }

        // The Articles array of the details response is what mapToItems turns into list items.
        return mapToItems(
                fetchArticleDetails(ids, params)
                        .observeOn(Schedulers.computation())
                        .map(new Function<JsonElement, JsonArray>() {
                            @Override
                            public JsonArray apply(JsonElement response) {
                                JsonObject responseObject = response.getAsJsonObject();
                                return responseObject.get("Articles").getAsJsonArray();
                            }
                        }));
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        // Remote search runs only when online and the service is absent or not a registered user;
        // every other case reads the local index.
        if (NetworkMonitor.isNetworkConnected() && (service == null || !service.isRegisteredUser())) {
            return loadRemoteResults();
        }
        else {
            return loadLocalResults();
        }
    }

    @Override
    protected HashMap<String, String> createRequestParams() {
        return new HashMap<String, String>() {{
            // Every detail request carries these two fixed parameters.
            put("socialInfoArticles", "");
            put("comment", "LatestByAll");
        }};
    }

    @Override
    protected String getEndpoint() {
        return "search";
    }
}
