/*
 * Pages through an opinion's articles. The first page fetches the opinion by its web name, emits a
 * header item built from it, then turns the embedded article list into items. Later pages request
 * article ids by opinion id and offset. The offset field carries paging state between calls: 0
 * means start over, -1 means no more pages, and any other value is the next request position. The
 * opinion id is only learned on the first page, so that page has to run before any id request. Ids
 * become items through loadMissingData, which fetches details and maps them.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.OpinionApi;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.OpinionLeadersItem;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;

import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class OpinionFeed extends DataProvider {
    private Opinion opinion;
    private long opinionId;
    /**
     * Next position for id requests. It is 0 for the opinion load and -1 once exhausted, and
     * refresh resets it to 0.
     */
    private int offset;

    public OpinionFeed(Opinion opinion, Service service) {
        super(service);
        this.opinion = opinion;
    }

    /**
     * Loads a later page of ids. The network call is resubscribed up to three more times on
     * failure. Parsing happens after retry, so a malformed body fails at once with the IOException
     * below.
     */
    private Single<List<ListItem>> loadArticleIds() {
        return OpinionApi.getArticles(opinionId, offset)
                .retry(3L)
                .observeOn(Schedulers.computation())
                .flatMap(new Function<JsonElement, SingleSource<? extends List<ListItem>>>() {
                    @Override
                    public SingleSource<? extends List<ListItem>> apply(JsonElement response) {
                        JsonObject jsonObject = response.getAsJsonObject();
                        if (jsonObject.has("ArticleIds")) {
                            JsonElement articleIds = jsonObject.get("ArticleIds");

                            if (articleIds.isJsonArray()) {
                                JsonArray articleIdsArray = articleIds.getAsJsonArray();
                                // An empty id array ends the feed: only an end marker is emitted,
                                // and offset -1 makes isExhausted true.
                                if (articleIdsArray.size() == 0) {
                                    List<ListItem> listItems = new ArrayList<>();
                                    listItems.add(new EndOfListItem());

                                    offset = -1;

                                    return Single.just(listItems);
                                }
                                // Advance by the page size before loading details; for example,
                                // offset 11 with 10 ids becomes 21 for the next call.
                                offset += articleIdsArray.size();
                                return loadMissingData(articleIdsArray, createRequestParams());
                            }
                        }
                        // Reached when ArticleIds is absent or not an array.
                        return Single.error(new IOException("Something went wrong"));
                    }
                });
    }

    /**
     * First page: one request returns the opinion itself together with its tags, featured comment
     * and first articles.
     */
    private Observable<List<ListItem>> loadOpinion() {
        return OpinionApi.getOpinionByWebname(opinion.webName)
                .retry(3L)
                .observeOn(Schedulers.computation())
                .flatMapObservable(new Function<JsonElement, Observable<List<ListItem>>>() {
                    @Override
                    public Observable<List<ListItem>> apply(JsonElement response) {
                        // Observable.create lets one response yield two emissions, header list
                        // first and article list second, so the header can show before article
                        // details arrive.
                        Observable<List<ListItem>> op = Observable.create(new ObservableOnSubscribe<List<ListItem>>() {
                            @Override
                            public void subscribe(ObservableEmitter<List<ListItem>> emitter) throws Exception {
                                List<ListItem> listItems = new ArrayList<>();
                                JsonObject jsonResponse = response.getAsJsonObject();
                                // Stored for the later loadArticleIds calls, which page by this
                                // id.
                                opinionId = jsonResponse.get("OpinionId").getAsLong();
                                Opinion op = new Opinion(jsonResponse);
                                JsonArray jsonArray = jsonResponse.getAsJsonArray("Tags");
                                JsonElement featuredComment = jsonResponse.get("FeaturedComment");
                                // A JSON null FeaturedComment gives the header item a null
                                // comment.
                                Comment comment = !featuredComment.isJsonNull() ? new Comment(featuredComment.getAsJsonObject()) : null;

                                listItems.add(new OpinionLeadersItem(op, jsonArray, comment, jsonResponse));

                                emitter.onNext(listItems);

                                JsonArray articles = jsonResponse.get("Articles").getAsJsonArray();

                                // With embedded articles, offset becomes their count plus one. The
                                // details then load through blockingGet, holding this computation
                                // thread until they finish; an exception thrown here reaches the
                                // emitter as onError through Observable.create.
                                if (articles.size() > 0) {
                                    offset = articles.size() + 1;
                                    emitter.onNext(loadMissingData(articles, createRequestParams()).blockingGet());
                                }
                                else {
                                    // No embedded articles: mark the feed exhausted and emit a
                                    // second list holding only the end marker.
                                    offset = -1;

                                    listItems = new ArrayList<>();
                                    listItems.add(new EndOfListItem());

                                    emitter.onNext(listItems);
                                }

                                emitter.onComplete();
                            }
                        });

                        return op;
                    }
                });
    }

    @Override
    public boolean isExhausted() {
        return offset == -1;
    }

    @Override
    public void refresh() {
        // Returning to 0 makes the next createSource reload the opinion and its header.
        offset = 0;
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        // Offset 0 selects the full opinion load and any other value a page of ids. Offset -1 also
        // takes the id path, so exhaustion is left for callers to check through isExhausted.
        return offset == 0 ? loadOpinion() : loadArticleIds().toObservable();
    }

    @Override
    protected Single<List<ListItem>> loadMissingData(JsonArray missingIds, HashMap<String, String> params) {
        // Ids are collected as strings into a set, so a repeated id is requested once.
        HashSet<String> ids = new HashSet<>();

        for(JsonElement je : missingIds) {
            ids.add(je.getAsString());
        }

        // Details for the ids are fetched with the given params, the Articles array is taken from
        // the response, and mapToItems turns it into list items.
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
    protected HashMap<String, String> createRequestParams() {
        return new HashMap<String, String>() {{
            // Each detail request is tagged with the opinion's web name.
            put("opinion", opinion.webName);
        }};
    }

    @Override
    protected String getEndpoint() {
        return "opinion";
    }
}
