/*
 * Base for feed providers: subclasses supply the source, endpoint, exhaustion test and refresh,
 * while this class turns feed JSON into ListItems and fetches article bodies the feed left out.
 * load() runs createSource, appends the emitted items to items, notifies article listeners and
 * fetches new child articles of ArticleBlocks, then appends the block articles to savedArticles.
 * parseItems and loadMissingData take a raw JsonArray instead: type 1 entries without data are
 * fetched by id from getEndpoint, filled in, reported to articlesCallback and built through
 * ItemFactory. items and savedArticles are shared by all these calls.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.HomeFeedItem;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.ArticleRequests;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ItemFactory;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DataProvider {
    /**
     * Receives (articles array, type, version); the shown calls always pass type 1, with version 0
     * once a feed array is ready and version 1 when fetched child articles arrive.
     */
    private Function3<JsonArray, Integer, Integer, Unit> articlesCallback;
    /**
     * Each listener gets onArticle for every ArticleBlock article passed through
     * loadArticleDetails, in list order.
     */
    private List<ArticleListener> articleListeners;


    protected String language;
    /**
     * Every list emitted by load() is appended here in arrival order; containsItem and removeItem
     * search it.
     */
    protected List<ListItem> items = new ArrayList<>();
    /**
     * addArticle and addSaved(false) put entries at the front, addSaved(true) at the end.
     */
    protected List<Article> savedArticles = new ArrayList<>();
    protected Service service;

    public DataProvider(Service service) {
        articleListeners = new ArrayList<>();

        this.service = service;
    }

    // The id key may come capitalized or in lower case
    private String readId(JsonObject json) {
        return json.get(json.has("Id") ? "Id" : "id") //$NON-NLS-1$ //$NON-NLS-2$
            .getAsString();
    }

    // The type key may come capitalized or in lower case
    private int readType(JsonObject json) {
        return json.get(json.has("Type") ? "Type" : "type") //$NON-NLS-1$ //$NON-NLS-2$
            .getAsInt();
    }

    /**
     * Reports a ready feed array as version 0 and passes it on unchanged, so it can sit inside a
     * Single.
     */
    private JsonArray notifyLoaded(JsonArray articles) {
        dispatchCallback(articles, 1, 0);
        return articles;
    }

    /**
     * Parses the fetched articles keyed by their Id and appends each match to the children of
     * every block whose adverts reference that id, mutating and returning the same list. Entries
     * that fail to parse are printed and skipped; for a duplicate Id the later entry wins. If
     * Articles is not an array the list is returned untouched and no callback fires.
     */
    private List<ListItem> attachArticles(List<ListItem> items, JsonElement json) {
        JsonElement articles = json.getAsJsonObject().get("Articles");
        if (articles.isJsonArray()) {
            JsonArray articlesArray = articles.getAsJsonArray();

            // The raw fetched array goes out as version 1 before parsing, so the callback sees it
            // even when it is empty.
            dispatchCallback(articlesArray, 1, 1);
            if (articlesArray.size() > 0) {
                Map<String, Article> articlesMap = new HashMap<>(articlesArray.size());
                for (JsonElement articleElement : articlesArray) {
                    try {
                        articlesMap.put(articleElement.getAsJsonObject().get("Id").getAsString(),
                            ArticleParser.parseArticle(articleElement.getAsJsonObject()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (ListItem item : items) {
                    if (item instanceof ArticleBlock) {
                        ArticleBlock block = (ArticleBlock) item;
                        if (block.getArticle().getChildren() != null) {
                            for (HomeFeedItem advert : block.getArticle().getAdverts()) {
                                if (articlesMap.containsKey(advert.getId())) {
                                    Article article = articlesMap.get(advert.getId());
                                    if (article != null) {
                                        // The section comes from the advert entry, not from the
                                        // fetched article.
                                        article.setHomeFeedSection(advert.getSection());
                                        block.getArticle().getChildren().add(article);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Notifies the article listeners and loads the child articles that are not loaded yet.
     *
     * @return Observable emitting the list once the missing articles are attached
     */
    protected Observable<List<ListItem>> loadArticleDetails(List<ListItem> list) {
        // A set, so an id referenced by several blocks is fetched once.
        Set<String> missingArticleIds = new HashSet<>();
        for (ListItem blockItem : list) {
            if (blockItem instanceof ArticleBlock) {
                ArticleBlock block = (ArticleBlock) blockItem;
                Article article = block.getArticle();

                for (ArticleListener articleListener : articleListeners) {
                    articleListener.onArticle(article);
                }

                if (article.getChildren() != null) {
                    for (HomeFeedItem item : article.getAdverts()) {
                        if (article.isNewChild(item)) {
                            missingArticleIds.add(item.getId());
                        }
                    }
                }
            }
        }

        // Without missing ids or without a network connection the list is emitted as is; the
        // listeners above have run either way.
        if (!missingArticleIds.isEmpty() && NetworkMonitor.isNetworkConnected()) {
            return fetchArticleDetails(missingArticleIds, createRequestParams())
                .map(json -> attachArticlesTo(list, json))
                .toObservable();
        } else {
            return Observable.just(list);
        }
    }


    
    protected void dispatchCallback(JsonArray result, int type, int version) {
        // Read once into a local so the null check and the call use the same reference.
        Function3<JsonArray, Integer, Integer, Unit> callback = this.articlesCallback;
        if (callback != null) {
            try {
                // Callback failures are printed and swallowed so they never break the surrounding
                // stream.
                callback.apply(result, type, version);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void refresh();

    public void clearItems() {
        items.clear();
        savedArticles.clear();
    }

    public void setArticlesCallback(Function3<JsonArray, Integer, Integer, Unit> articlesCallback) {
        this.articlesCallback = articlesCallback;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /**
     * Setting the language always triggers a subclass refresh, even when the value is unchanged;
     * fetchArticleDetails sends it as the language parameter.
     */
    public final void setLanguage(String language) {
        this.language = language;
        refresh();
    }

    public void reset() {
        // Clears first so the refresh started by setLanguage(null) runs against empty lists.
        clearItems();
        setLanguage(null);
    }

    /**
     * Returns false for an article whose display name equals one already saved; otherwise inserts
     * it at the front and returns true. Example: saving X then Y gives [Y, X].
     */
    public boolean addArticle(Article item) {
        for (Article a : savedArticles) {
            if (a.getDisplayName().equals(item.getDisplayName())) {
                return false;
            }
        }

        savedArticles.add(0, item);
        return true;
    }

    public void onArticleAdded(Article article) {

    }

    public void onCleared() {

    }

    public void addProcessor(ArticleListener processor) {
        articleListeners.add(processor);
    }

    
    public JsonArray processArray(JsonArray array) {
        return notifyLoaded(array);
    }

    protected void addItems(List<ListItem> items) {
        this.items.addAll(items);
    }

    /**
     * Collects the list's block articles; true appends them after the existing saved articles,
     * false inserts the whole batch at the front keeping its order. Example: saved [A], list [B,
     * C]: true gives [A, B, C], false gives [B, C, A]. Returns the input list unchanged so it fits
     * a map step.
     */
    public List<ListItem> addSaved(boolean topList, List<ListItem> items) {
        List<Article> savedArticles = new ArrayList<>();
        for (ListItem item : items) {
            if (item instanceof ArticleBlock) {
                savedArticles.add(((ArticleBlock) item).getArticle());
            }
        }

        if (topList) {
            this.savedArticles.addAll(savedArticles);
        } else {
            this.savedArticles.addAll(0, savedArticles);
        }

        return items;
    }

    public List<ListItem> addAllItems(List<ListItem> items) {
        addItems(items);
        return items;
    }

    public List<ListItem> attachArticlesTo(List<ListItem> items, JsonElement json) {
        return attachArticles(items, json);
    }

    
    /**
     * Matches an ArticleBlock by its article's display name or an ArticleItem by its token; the
     * first hit returns true.
     */
    public boolean containsItem(String displayName) {
        for (int i = 0; i < items.size(); i++) {

            ListItem item = items.get(i);
            if (item instanceof ArticleBlock) {
                ArticleBlock block = (ArticleBlock) item;
                Article article = block.getArticle();
                if (displayName.equals(article.getDisplayName())) {
                    return true;
                }
            }

            if (item instanceof ArticleItem) {
                ArticleItem aItem = (ArticleItem) item;
                if (aItem.getToken().equals(displayName)) {
                    return true;
                }
            }

        }
        return false;
    }

    protected Single<List<ListItem>> parseItems(JsonArray articles) {
        return loadMissingData(articles, createRequestParams());
    }

    /**
     * @param articles incoming source articles list
     * @param params   request params
     * @return Single which completes when request fetches response
     */
    protected Single<List<ListItem>> loadMissingData(JsonArray articles, HashMap<String, String> params) {
        // An entry needs fetching when its type is 1 and firstJsonObject finds no data object.
        // Example: [{Id a, Type 1}, {Id b, Type 1, Data {...}}, {Id c, Type 2}] gives {a}.
        HashSet<String> missingArticleIds = new HashSet<>();
        for (JsonElement item : articles) {
            JsonObject article = item.getAsJsonObject();

            String id = readId(article);
            int type = readType(article);
            JsonObject articleData = JsonHelper.firstJsonObject(article, "Data", "data");

            if (type == 1 && articleData == null) {
                missingArticleIds.add(id);
            }
        }

        Single<JsonArray> mapSource;
        if (missingArticleIds.size() == 0) {
            // fromCallable defers processArray, and so the version 0 callback, until subscription.
            mapSource = Single.fromCallable(() -> processArray(articles));
        } else {
            // Merging runs on the computation scheduler, so the callback here and the item
            // building in mapToItems run there too.
            mapSource = fetchArticleDetails(missingArticleIds, params)
                .observeOn(Schedulers.computation())
                .map(new Function<JsonElement, JsonArray>() {
                    @Override
                    public JsonArray apply(JsonElement json) {
                        JsonElement articlesElement = json.getAsJsonObject().get("Articles");
                        if (articlesElement.isJsonArray()) {
                            JsonArray articlesArray = articlesElement.getAsJsonArray();
                            if (articlesArray.size() > 0) {
                                Map<String, JsonElement> articlesMap = new HashMap<>(articlesArray.size());
                                for (JsonElement articleElement : articlesArray) {
                                    articlesMap.put(articleElement.getAsJsonObject().get("Id").getAsString(), articleElement);
                                }

                                for (JsonElement element : articles) {
                                    JsonObject element1 = element.getAsJsonObject();
                                    String id = readId(element1);

                                    if (readType(element1) == 1) {
                                        // Only the capitalized Data key is checked and set; the
                                        // matching response element is added by reference, so the
                                        // input array itself is modified.
                                        if (!element1.has("Data") || element1.get("Data").isJsonNull()) {
                                            if (articlesMap.containsKey(id)) {
                                                element1.add("Data", articlesMap.get(id));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Fires even when the response has no Articles array, with the input left
                        // unfilled.
                        dispatchCallback(articles, 1, 0);
                        return articles;
                    }
                });
        }

        return mapToItems(mapSource);
    }

    /**
     * Converts the JSON items into list items, skipping the ones that fail to parse.
     */
    protected Single<List<ListItem>> mapToItems(Single<JsonArray> source) {
        // One factory serves every item of this call.
        ItemFactory factory = new ItemFactory();

        return source.map(items -> {
            List<JsonObject> itemsList = new ArrayList<>(items.size());
            for (JsonElement itemElem : items) {
                itemsList.add(itemElem.getAsJsonObject());
            }

            List<ListItem> result = new ArrayList<>(itemsList.size());
            for (JsonObject json : itemsList) {
                try {
                    ListItem item = factory.create(json);
                    if (item != null) {
                        result.add(item);
                    }
                } catch (Throwable throwable) {
                    Logger.warn("DataProvider", throwable);
                }
            }
            return result;
        });
    }

    protected Single<JsonElement> fetchArticleDetails(Set<String> ids, HashMap<String, String> params) {
        // Writes language into the caller's map, so the params passed in are modified;
        // createRequestParams returns a new map on each call.
        params.put("language", language); //$NON-NLS-1$
        return ArticleRequests.getItems(service, ids, getEndpoint(), params);
    }

    protected abstract String getEndpoint();

    /**
     * Removes only the first match. A matching ArticleBlock also leaves savedArticles by equality,
     * a matching ArticleItem only items. Leaving the loop right after removal means the shifted
     * indices are never visited.
     */
    public void removeItem(String title) {
        for (int i = 0; i < this.items.size(); i++) {

            ListItem item = items.get(i);
            if (item instanceof ArticleBlock) {
                ArticleBlock block = (ArticleBlock) item;
                Article article = block.getArticle();
                if (title.equals(article.getDisplayName())) {
                    savedArticles.remove(article);
                    items.remove(i);
                    return;
                }
            }

            if (item instanceof ArticleItem) {
                ArticleItem aItem = (ArticleItem) item;
                if (aItem.getToken().equals(title)) {
                    items.remove(i);
                    break;
                }
            }

        }
    }

    /**
     * With true the batch is added at the end of savedArticles, with false at the front.
     */
    protected Function<List<ListItem>, List<ListItem>> createResultMapper(boolean append) {
        return new Function<List<ListItem>, List<ListItem>>() {
            @Override
            public List<ListItem> apply(List<ListItem> list) {
                return DataProvider.this.addSaved(append, list);
            }
        };
    }

    public abstract boolean isExhausted();

    protected abstract Observable<List<ListItem>> createSource();

    
    /**
     * Items are stored before details are fetched, so items holds the blocks even if the fetch
     * fails; fetched children are attached to those same block objects.
     */
    public Observable<List<ListItem>> load() {
        return createSource()
            .map(this::addAllItems)
            .flatMap(this::loadArticleDetails)
            .map(createResultMapper(true));
    }

    
    /**
     * Subclasses can override to add query parameters; fetchArticleDetails adds language to the
     * returned map.
     */
    protected HashMap<String, String> createRequestParams() {
        return new HashMap<>();
    }

    public List<Article> getSavedArticles() {
        return savedArticles;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public Service getService() {
        return service;
    }

    public String getLanguage() {
        return language;
    }
}
