/*
 * Loads the home feed page by page from HomeFeedApi and turns the JSON items into list items with
 * section headers and captions. It also keeps the raw item JSON in private files so the feed can
 * be rebuilt offline. loadFeed is the entry point: offline it rebuilds from the cache, and online
 * with nothing loaded and a stored token it checks that token with the API and, if the token is
 * accepted, rebuilds from the cache. Otherwise fetchFeedPage requests a page, fills in missing
 * article data, writes the cache and builds the items. Order 1 pages forward from lastToken
 * (createSource) and order -1 pages back from firstToken (fetchPage). The tokens, the three
 * section trackers and the exhausted flags persist across pages, so each page is built on what
 * earlier pages left, and refresh resets them.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.HomeFeedItem;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.core.glide.util.GlideModels;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.AdBlockItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFeedSectionHeader;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFeedSectionItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ItemFactory;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.SectionEndItem;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class HomeFeedProvider extends FeedSource {

    /**
     * Token for the next forward (order 1) request. parseFeedPage replaces it from the response
     * meta when it is null or when paging forward, and saves it as the stored home feed token.
     */
    private String lastToken;
    /**
     * Token for the next backward (order -1) request. parseFeedPage replaces it when it is null or
     * when paging backward.
     */
    private String firstToken;

    /**
     * Package-private so HomeFeedViewInjector can set it. It stays null until then, and
     * loadMissingSections dereferences it as soon as an article without a primary block arrives
     * online.
     */
    PageSizer pageSizer;

    /**
     * First section met while paging forward. buildFeedItems skips this section's header on
     * backward pages, because the forward pass emits a header when a section first appears.
     */
    private HomeFeedSection firstSection;
    /**
     * Section of the latest forward item. A caption for it is added when the forward pass leaves
     * it, and parseFeedPage adds one when a page comes back empty.
     */
    private HomeFeedSection currentSection;
    /**
     * Section tracker for the backward pass, which walks each page from the bottom up. The forward
     * pass also seeds it with its first section while it is still null.
     */
    private HomeFeedSection lastSection;

    /**
     * Sent with API requests until the first page is parsed; after that, parseFeedPage sets it to
     * null.
     */
    private String sourceId;

    /**
     * Set only when the cached items are actually read through markRelatedLoaded. Together with
     * being offline, it makes isExhausted report true.
     */
    private boolean relatedLoaded;
    /**
     * These flags are set when a page in the matching direction comes back empty or fails. Only
     * newerExhausted feeds into isExhausted.
     */
    protected boolean olderExhausted;
    protected boolean newerExhausted;

    /**
     * AppContainer must already exist: its current service goes to FeedSource and its component
     * injects this instance.
     */
    public HomeFeedProvider(String sourceId) {
        super(AppContainer.peekInstance().getAccount().getCurrentService());
        this.sourceId = sourceId;
        AppContainer.peekInstance().getAppComponent().inject(this);
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        // lastToken is read when createSource is called, not when the page arrives.
        return loadFeed(1, lastToken, false);
    }

    @Override
    protected String getEndpoint() {
        return "topnews";
    }

    @Override
    protected HashMap<String, String> createRequestParams() {
        // These params go with the article detail request in fetchArticlesData.
        return new HashMap<String, String>() {
            {
                put("comment", "LatestByAll");
            }
        };
    }

    @Override
    public boolean isExhausted() {
        // Offline, the feed ends once the cache has been read. Online, only a forward page that
        // came back empty or failed ends it, so olderExhausted never counts here.
        return (!NetworkMonitor.isNetworkConnected() && relatedLoaded) || newerExhausted;
    }

    private Observable<List<ListItem>> buildRelatedFeed(final int order, JsonElement cachedJson) {
        // cachedJson is the object built by readCachedJson. Its relatedStories array is empty when
        // no related cache file exists.
        JsonElement relatedStories = cachedJson.getAsJsonObject().get("relatedStories");
        // relatedLoaded is set only when this Single is subscribed and emits the items, not when
        // the Observable is built.
        Single<JsonArray> data = Single.fromCallable(() -> markRelatedLoaded(cachedJson));
        JsonArray relatedArray = relatedStories.getAsJsonArray();

        return attachRelatedMatches(order, data, relatedArray).toObservable();
    }

    private Observable<List<ListItem>> loadCachedFeed(final int order) {
        // The file reads in readCachedJson run on the subscribing thread; parsing into list items
        // then moves to the computation scheduler.
        return readCachedJson()
                .observeOn(Schedulers.computation())
                .flatMapObservable(element -> buildRelatedFeed(order, element));
    }

    private JsonArray markRelatedLoaded(JsonElement cachedJson) {
        relatedLoaded = true;
        return cachedJson.getAsJsonObject().get("items").getAsJsonArray();
    }

    /**
     * A missing homefeed_cache makes openFileInput throw, so the Single fails and the caller's
     * error path takes over. The related stories file is optional.
     */
    protected Single<JsonElement> readCachedJson() {
        return Single.fromCallable(() -> {
            JsonArray json;
            JsonArray relatedJson;
            StringBuilder cache;
            StringBuilder relatedStoriesCache = null;
            final Context context = AppContainer.peekInstance().getAppContext();
            cache = StreamUtils.readStream(context.openFileInput("homefeed_cache"));

            File relatedStoriesFile = context.getFileStreamPath("related_stories_cache");
            if (relatedStoriesFile != null && relatedStoriesFile.exists()) {
                relatedStoriesCache = StreamUtils.readStream(context.openFileInput("related_stories_cache"));
            }

            // Both files must hold JSON arrays, as writeCache produces them; anything else fails
            // the Single.
            json = new JsonParser().parse(cache.toString()).getAsJsonArray();
            final JsonObject cachedJson = new JsonObject();
            cachedJson.add("items", json);

            if (relatedStoriesCache != null) {
                relatedJson = new JsonParser().parse(relatedStoriesCache.toString()).getAsJsonArray();
                cachedJson.add("relatedStories", relatedJson);
            } else {
                cachedJson.add("relatedStories", new JsonArray());
            }

            return cachedJson;
        });
    }


    /**
     * Both directions start from the same token. The method returns this so the call can be
     * chained after the constructor.
     */
    public HomeFeedProvider withStartToken(String token) {
        this.firstToken = token;
        this.lastToken = token;
        return this;
    }

    @Override
    protected Observable<List<ListItem>> loadArticleDetails(List<ListItem> items) {
        // Each list from FeedSource's article details goes through mergeWithRelated, which may
        // switch to the main thread.
        return super.loadArticleDetails(items).flatMap(articleItems -> mergeWithRelated(items, articleItems));
    }

    private Observable<List<ListItem>> mergeWithRelated(List<ListItem> items, List<ListItem> articleItems) {
        // Offline, images are not filled in and the detailed list passes through unchanged.
        if (!NetworkMonitor.isNetworkConnected()) {
            return Observable.just(articleItems);
        }

        // Runs on the main thread. The original items get their missing images, while the detailed
        // list is what gets emitted.
        return Observable.fromCallable(() -> attachMissingSections(items, articleItems))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only fills in missing images on the original items. The result list is returned as given.
     * pageSizer must be set before any article without an image reaches this point.
     */
    private List<ListItem> loadMissingSections(List<ListItem> items, List<ListItem> result) {
        for (ListItem listItem : items
        ) {
            if (listItem instanceof ArticleBlock) {
                Article article = ((ArticleBlock) listItem).getArticle();
                // Articles without an image get the best matching one, which is preloaded.
                if (article.getPrimaryBlock() == null) {

                    // pickBestPage may return null, in which case the article keeps no primary
                    // block.
                    ImageBlock page = pageSizer.pickBestPage(article);
                    if (page != null) {
                        article.setPrimaryBlock(page);
                        Glide.with(AppContainer.peekInstance().getAppContext())
                                .load(GlideModels.fallback(page)).submit();
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void dispatchCallback(JsonArray itemsArray, int order, int pageSize) {
        try {
            writeCache(itemsArray, order, pageSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        // Resets only the paging and section state. The loaded items, the saved articles and the cache
        // files are left as they are.
        newerExhausted = olderExhausted = false;
        // With both tokens null, the next parsed page takes its tokens from the response meta.
        // items stays filled, so loadFeed skips its stored-token branch unless the list was
        // already empty.
        lastToken = firstToken = null;
        lastSection = currentSection = firstSection = null;
    }

    @Override
    public Observable<List<ListItem>> fetchPage() {
        // Pages backward from firstToken, which the previous backward page updated in
        // parseFeedPage.
        return loadFeed(-1, firstToken, false);
    }

    protected void writeCache(JsonArray itemsArray, int order, int pageSize) throws IOException {
        // pageSize 0 selects the main items cache; any other value selects the related stories
        // cache.
        final String fileName = pageSize == 0 ? "homefeed_cache" : "related_stories_cache";
        FileInputStream cache = null;

        try {
            // A missing file ends up here with cache still null, so the write starts a fresh
            // array.
            cache = AppContainer.peekInstance().getAppContext().openFileInput(fileName);
        } catch (Exception e) {
        }

        // Newer items (order 1) are appended to the cache, older ones are put in front.
        JsonArray cachedItems = new JsonArray();
        if (cache != null) {
            StringBuilder data = StreamUtils.readStream(cache);
            // The existing file must hold a JSON array. Example: stored [a, b] and new [c] give
            // [a, b, c] for order 1 and [c, a, b] for order -1.
            JsonArray previousData = new JsonParser().parse(data.toString()).getAsJsonArray();
            if (order == 1) {
                previousData.addAll(itemsArray);
                cachedItems.addAll(previousData);
            } else {
                cachedItems = new JsonArray();
                cachedItems.addAll(itemsArray);
                cachedItems.addAll(previousData);
            }
        } else {
            cachedItems.addAll(itemsArray);
        }

        // MODE_PRIVATE replaces the whole file with the merged array; the bytes use the platform
        // default charset.
        FileOutputStream outputStream = AppContainer.peekInstance().getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            outputStream.write(cachedItems.toString().getBytes());
        } finally {
            outputStream.close();
        }
    }

    /**
     * Builds the items from homeFeedItems. If relatedArray is not empty, it parses each related
     * story and hangs it under every article whose adverts list a feed item with the same id. A
     * story that fails to parse is printed and left out, and with duplicate Ids the later story
     * wins. A matched story takes the section of the feed item that pointed to it.
     */
    protected Single<List<ListItem>> attachRelatedMatches(final int order, Single<JsonArray> homeFeedItems, final JsonArray relatedArray) {
        return buildFeedFromJson(order, homeFeedItems)
                .map(new Function<List<ListItem>, List<ListItem>>() {
                    @Override
                    public List<ListItem> apply(List<ListItem> articleBlocks) {
                        if (relatedArray.size() > 0) {
                            HashMap<String, Article> relatedStoriesById = new HashMap<>(relatedArray.size());
                            for (JsonElement item : relatedArray) {
                                try {
                                    relatedStoriesById.put(item.getAsJsonObject().get("Id").getAsString(),
                                            ArticleParser.parseArticle(item.getAsJsonObject()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            for (ListItem item : articleBlocks) {
                                if (item instanceof ArticleBlock) {
                                    ArticleBlock block = (ArticleBlock) item;
                                    // Only articles with a children list get matches; the ids come
                                    // from getAdverts and the matches go into getChildren.
                                    if (block.getArticle().getChildren() != null)
                                    for (HomeFeedItem feedItem :
                                            ((ArticleBlock) item).getArticle().getAdverts()) {
                                        if (relatedStoriesById.containsKey(feedItem.getId())) {
                                            Article relatedStory = relatedStoriesById.get(feedItem.getId());
                                            // containsKey can be true with a null value if
                                            // parseArticle returned null, so the value is checked
                                            // as well.
                                            if (relatedStory != null) {
                                                relatedStory.setHomeFeedSection(feedItem.getSection());
                                                ((ArticleBlock) item).getArticle().getChildren().add(relatedStory);
                                            }
                                        }
                                    }
                                    // This config goes on every article block once relatedArray is
                                    // non-empty, whether or not any story matched.
                                    block.setConfig(new ArticleBlock.Config(false, false, false, false, true, true));
                                }
                            }
                        }

                        return articleBlocks;
                    }
                });
    }

    /**
     * Called when rebuilding from the cache fails. Both lastToken and the stored token are
     * dropped, and loadFeed starts again from the token its caller gave. The throwable is not
     * used.
     */
    private Observable<List<ListItem>> fallbackOnError(int order, String backupToken, boolean isRead, Throwable throwable) {
        lastToken = null;
        AppContainer.peekInstance().getUserProvider().setLastHomeFeedToken(null);
        return loadFeed(order, backupToken, isRead);
    }

    private Observable<List<ListItem>> handleCacheResponse(int order, boolean isRead, String previousToken, String backupToken, JsonElement result) {
        // JsonNull is what loadFeed's onErrorReturn emits when the token check fails. A failed
        // check therefore clears the caches and fetches a fresh page with an empty token.
        if (result == JsonNull.INSTANCE) {
            clearCaches();
            return fetchFeedPage(order, "", isRead);
        }

        // The stored token was accepted, so it becomes the forward token and the page is rebuilt
        // from the cache files instead of from the response.
        lastToken = previousToken;
        return loadCachedFeed(order)
                .onErrorResumeNext((Function<Throwable, Observable<List<ListItem>>>) throwable -> fallbackOnError(order, backupToken, isRead, throwable));
    }

    /**
     * Wipe out progress and remove caches.
     *
     */
    private void clearCaches() {
        final Context context = AppContainer.peekInstance().getAppContext();
        context.deleteFile("homefeed_cache");
        context.deleteFile("related_stories_cache");
        AppContainer.peekInstance().getUserProvider().setLastHomeFeedToken("");
        // items and savedArticles come from the superclass, so the loaded list and saved articles
        // are emptied along with the files.
        items.clear();
        savedArticles.clear();
    }

    protected Single<List<ListItem>> buildFeedFromJson(int order, Single<JsonArray> relatedArray) {
        // A new ItemFactory is made for each call. The JSON array is turned into list items only
        // when the given Single emits.
        ItemFactory factory = new ItemFactory();
        return relatedArray.map(array -> buildFeedItems(order, factory, array));
    }

    /**
     * In the stored-token branch, the stored token drives the request and token is kept only as
     * the fallback for fallbackOnError.
     */
    protected Observable<List<ListItem>> loadFeed(final int order, String token, boolean isRead) {
        if (!NetworkMonitor.isNetworkConnected()) {
            // Offline, order still decides the item order, but no token is used.
            return loadCachedFeed(order);
        }

        // With nothing loaded yet, a stored token lets the cached feed be reused.
        if (this.items.isEmpty()) {
            String cachedToken = AppContainer.peekInstance().getUserProvider().getLastHomeFeedToken();
            if (cachedToken != null) {
                // Any failure of the token check becomes JsonNull, which handleCacheResponse
                // treats as a rejected token.
                return HomeFeedApi.getHomeFeed(order, cachedToken, sourceId, isRead)
                        .observeOn(Schedulers.computation())
                        .onErrorReturn(throwable -> JsonNull.INSTANCE)
                        .flatMapObservable(element -> handleCacheResponse(order, isRead, cachedToken, token, element));
            }
        }

        return fetchFeedPage(order, token, isRead);
    }

    private Observable<List<ListItem>> parseFeedPage(int order, JsonElement response) {
        // sourceId is cleared on the first parsed response, so later requests go without it.
        sourceId = null;
        JsonObject data = response.getAsJsonObject();
        // A response without meta throws here, and fetchFeedPage's onErrorReturn then turns the
        // page into buildErrorFeed's end marker.
        JsonObject meta = data.getAsJsonObject("meta");

        // firstToken is set on the first page in either direction and refreshed on every backward
        // page; a null or missing value keeps the old token.
        if (firstToken == null || order == -1) {
            if (meta.has("firstToken") && !meta.get("firstToken").isJsonNull()) {
                firstToken = meta.get("firstToken").getAsString();
            }
        }

        if (lastToken == null || order == 1) {
            if (meta.has("lastToken") && !meta.get("lastToken").isJsonNull()) {
                lastToken = meta.get("lastToken").getAsString();
                // Saving lastToken lets a later loadFeed with an empty list check it and reuse the
                // cache.
                AppContainer.peekInstance().getUserProvider().setLastHomeFeedToken(lastToken);
            }
        }

        JsonArray relatedArray = data.getAsJsonArray("items");
        // A non-empty page goes on to fill in article data. An empty page marks its direction
        // exhausted and falls through to the end items.
        if (relatedArray.size() > 0) {
            return fetchArticlesData(order, relatedArray).toObservable();
        } else if (order == 1) {
            newerExhausted = true;
        } else {
            olderExhausted = true;
        }

        List<ListItem> emptyFeed = new ArrayList<>();
        // These are the same four section types that get a closing caption in buildFeedItems, so
        // the open section still gets its caption before the end marker.
        if (currentSection != null && (currentSection.getType() == 7
                || currentSection.getType() == 6
                || currentSection.getType() == 4
                || currentSection.getType() == 0)) {
            emptyFeed.add(new HomeFeedSectionItem(currentSection));
        }

        emptyFeed.add(new EndOfListItem());
        return Observable.just(emptyFeed);
    }

    private List<ListItem> buildErrorFeed(int order, Throwable throwable) {
        // Reached when fetchFeedPage's retries are used up or parsing failed. The direction is
        // marked exhausted and stays closed until refresh.
        Logger.error("HomeFeedProvider", throwable);

        if (order == 1) {
            newerExhausted = true;
        } else {
            olderExhausted = true;
        }

        List<ListItem> emptyFeed = new ArrayList<>();
        emptyFeed.add(new EndOfListItem());
        return emptyFeed;
    }

    private Single<List<ListItem>> fetchArticlesData(final int order, JsonArray array) {
        // Example: items [{id a, type 1, data null}, {id b, type 2}] give emptyIds {a}, so only a
        // is requested. Each item needs id and type, or the page fails into buildErrorFeed.
        final HashSet<String> emptyIds = new HashSet<>();

        // Articles (type 1) without data have to be loaded separately.
        for (JsonElement articleData :
                array) {
            JsonObject article = articleData.getAsJsonObject();
            String id = article.get("id").getAsString();
            int type = article.get("type").getAsInt();

            if (type == 1 && (article.get("data") == null || article.get("data").isJsonNull())) {
                emptyIds.add(id);
            }
        }

        if (emptyIds.size() == 0) {
            // All articles already carry data: sortJsonArray writes the page to the cache and
            // returns it unchanged, and then it is built.
            return buildFeedFromJson(order, Single.fromCallable(() -> sortJsonArray(array, order)));
        }

        // attachArticles fills the data into the page JSON in place and writes the cache, and then
        // the page is built.
        return buildFeedFromJson(order, fetchArticleDetails(emptyIds, createRequestParams())
                .observeOn(Schedulers.computation())
                .map(element -> attachArticles(array, order, element)));
    }

    private Observable<List<ListItem>> fetchFeedPage(final int order, String token, boolean isRead) {
        // retry resubscribes only the API request, up to three more times. Errors from parsing or
        // building are not retried but become the error feed.
        return HomeFeedApi.getHomeFeedWithLimit(order, token, sourceId, isRead)
                .retry(3L)
                .observeOn(Schedulers.computation())
                .flatMapObservable(element -> parseFeedPage(order, element))
                .onErrorReturn(throwable -> buildErrorFeed(order, throwable));
    }

    /**
     * Turns one page of feed JSON into list items while tracking sections across pages. Forward
     * (order 1), items keep their order, a header goes where a titled section starts, and a
     * caption goes where a section of type 7, 6, 4 or 0 ends. Example with currentSection null and
     * [A in S1, B in S1, C in S2]: header S1, A, B, caption S1, header S2, C, with headers only if
     * shouldShowTitle and the caption only for those types.
     */
    private List<ListItem> buildFeedItems(int order, ItemFactory factory, JsonArray feedItems) {
        List<JsonElement> items = new ArrayList<>(feedItems.size());

        // We have to reverse item order when loading older news
        for (JsonElement jsonElement :
                feedItems) {
            // For other orders the list is reversed here and each item is later inserted at the
            // front. The result therefore keeps the JSON order, while sections are tracked from
            // the bottom of the page up.
            if (order == 1) {
                items.add(jsonElement);
            } else {
                items.add(0, jsonElement);
            }
        }

        List<ListItem> result = new ArrayList<>(feedItems.size());
        for (JsonElement jsonElement :
                items) {
            try {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                JsonElement sectionJson = jsonObject.get("section");
                ListItem item = factory.create(jsonObject);

                // Ads are left out while offline.
                if (item instanceof AdBlockItem && !NetworkMonitor.isNetworkConnected())
                    continue;

                HomeFeedSection itemSection = null;
                HomeFeedSection sentinelSection = null;

                // An item without a section closes the open section; going forward, a
                // SectionEndItem first adds a caption for that section.
                if (sectionJson == null || sectionJson.isJsonNull()) {
                    // normal order
                    if (order == 1) {
                        // Create caption item if end of section is reached
                        if (item instanceof SectionEndItem) {
                            result.add(new HomeFeedSectionItem(currentSection));
                        }
                        currentSection = null;

                    } else {
                        lastSection = null;
                    }
                } else {

                    itemSection = new HomeFeedSection(sectionJson.getAsJsonObject());
                    if (item instanceof ArticleBlock) {
                        ((ArticleBlock) item).getArticle().setHomeFeedSection(itemSection);
                    }

                    // normal order
                    if (order == 1) {
                        // HomeFeedSection.equals decides whether this item starts a new section.
                        // The first new section met going forward becomes firstSection.
                        if (!itemSection.equals(currentSection)) {
                            if (firstSection == null) {
                                firstSection = itemSection;
                            }

                            sentinelSection = itemSection;

                            // Create caption item if end of section is reached
                            if (currentSection != null && (currentSection.getType() == 7
                                    || currentSection.getType() == 6
                                    || currentSection.getType() == 4
                                    || currentSection.getType() == 0)) {
                                result.add(new HomeFeedSectionItem(currentSection));
                            }
                        }

                        currentSection = itemSection;

                        if (lastSection == null) {
                            lastSection = currentSection;
                        }
                    } else {
                        if (!itemSection.equals(lastSection)) {
                            // Going backward, crossing into a different section makes the section
                            // below it (the previous lastSection) the sentinel, so that section's
                            // header goes right above its top item. When lastSection is still
                            // null, no header is added.
                            sentinelSection = lastSection == null ? null : lastSection;
                            lastSection = itemSection;
                        }
                    }
                }

                if (order == 1) {
                    if (sentinelSection != null && sentinelSection.shouldShowTitle()) {
                        result.add(new HomeFeedSectionHeader(sentinelSection));
                    }
                    result.add(item);
                } else {

                    // Backward example: page [A in S1, B in S2, C in S2] with lastSection null. C
                    // and B go in, then A crosses into S1, giving [A, caption S1, header S2, B,
                    // C]. The header is skipped when S2 is firstSection, and both inserts need
                    // S2.shouldShowTitle().
                    if (sentinelSection != null && sentinelSection.shouldShowTitle()) {
                        if (!sentinelSection.equals(firstSection)) {
                            result.add(0, new HomeFeedSectionHeader(sentinelSection));
                        }

                        if (lastSection != null && (lastSection.getType() == 7
                                || lastSection.getType() == 6
                                || lastSection.getType() == 4
                                || lastSection.getType() == 0)) {
                            result.add(0, new HomeFeedSectionItem(lastSection));
                        }
                    }

                    // We also need to insert this item in the top (a.k.a reverse order)
                    result.add(0, item);
                }

            } catch (Throwable ex) {
                // Any Throwable from one item is logged and that item is skipped, so the rest of
                // the page still builds; section state may already have changed for the skipped
                // item.
                Logger.error("HomeFeed", ex);
            }
        }

        return result;
    }

    /**
     * No sorting happens here. The array is written to homefeed_cache through dispatchCallback and
     * returned as is, so the page is cached before it is built.
     */
    private JsonArray sortCachedArray(JsonArray items, final int order) {
        JsonArray sortedArray = items;

        dispatchCallback(sortedArray, order, 0);
        return sortedArray;
    }

    /**
     * Public entry to loadMissingSections; returns alteredItems unchanged.
     */
    public List<ListItem> attachMissingSections(List<ListItem> originalItems, List<ListItem> alteredItems) {
        return loadMissingSections(originalItems, alteredItems);
    }

    /**
     * Public entry to sortCachedArray.
     */
    public JsonArray sortJsonArray(JsonArray items, int order) {
        return sortCachedArray(items, order);
    }

    /**
     * Public entry to attachArticleData; relatedStories is the page's items array.
     */
    public JsonArray attachArticles(JsonArray relatedStories, int order, JsonElement data) {
        return attachArticleData(relatedStories, order, data);
    }

    private JsonArray attachArticleData(JsonArray items, final int order, JsonElement data) {
        // data must have an Articles member, or this throws and the page ends in buildErrorFeed.
        JsonElement articlesJson = data.getAsJsonObject().get("Articles");
        if (articlesJson.isJsonArray()) {
            JsonArray articles = articlesJson.getAsJsonArray();
            if (articles.size() > 0) {
                // Example: Articles [{Id a}] with items [{id a, type 1, data null}, {id c, type 1,
                // data null}] fill in a's data, and c stays without data. Returned articles are
                // keyed by Id and feed items by id; with a duplicate Id the later article wins.
                HashMap<String, JsonElement> articlesMap = new HashMap<>(articles.size());
                for (JsonElement article : articles) {
                    articlesMap.put(article.getAsJsonObject().get("Id").getAsString(), article);
                }

                for (JsonElement item :
                        items) {
                    JsonObject itemJson = item.getAsJsonObject();
                    String id = itemJson.get("id").getAsString();
                    int type = itemJson.get("type").getAsInt();
                    JsonElement jsonData = itemJson.get("data");
                    if (type == 1 && (jsonData == null || jsonData.isJsonNull())) {
                        if (articlesMap.containsKey(id)) {
                            itemJson.add("data", articlesMap.get(id));
                        }
                    }
                }
            }
        }

        // The cache receives the page with whatever data was filled in, even when no articles came
        // back.
        dispatchCallback(items, order, 0);
        return items;
    }
}
