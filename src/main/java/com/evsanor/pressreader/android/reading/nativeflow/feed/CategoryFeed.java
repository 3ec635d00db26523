/*
 * Loads one category's articles page by page from HomeFeedApi and turns each page into list items.
 * loadedCount tracks how many server entries have been fetched and is used as the next request
 * offset; exhausted is set once the server returns null, an empty page or a malformed reply.
 * Parsed pages get the feed's section attached to their article blocks, and online detail loading
 * adds a FeedSectionsTask step. loadThumbnails picks a cover page for articles without a primary
 * image and preloads it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.glide.util.GlideModels;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

import javax.inject.Inject;

import io.reactivex.SingleSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Category feed
 */

public class CategoryFeed extends BaseFeed {

    private final String categoryId;
    private final String title;
    private final String displayTitle;
    private final Integer rank;
    private final String locale;
    private final String countryName;
    /**
     * Count of raw server entries fetched, used as the offset for the next request.
     */
    private int loadedCount;
    /**
     * Set by the injection call in the constructor, which runs before any other field is assigned.
     */
    @Inject
    PageSizer coverResolver;

    private HomeFeedSection section;

    public CategoryFeed(Service service, String title, String catId, String locale, Integer rank) {
        super(service);

        AppContainer.peekInstance().getAppComponent().inject(this);

        categoryId = catId;
        this.title = title;
        this.locale = locale;

        if (this.locale != null) {
            // "en-US" gives Locale("en", "US"), so a title "News" becomes "News | " plus the
            // country's display name in the device language; a locale without "-" leaves only the
            // title.
            String[] lc = this.locale.split("-");
            if (lc.length > 1) {
                countryName = new Locale(lc[0], lc[1]).getDisplayCountry();
                this.displayTitle = title + " | " + countryName;
            } else {
                countryName = null;
                this.displayTitle = title;
            }
        } else {
            this.countryName = null;
            this.displayTitle = title;
        }

        this.rank = rank;
    }

    /**
     * queryTag becomes the category id; the title, locale and rank are taken from the section.
     */
    public CategoryFeed(Service service, HomeFeedSection section, String queryTag) {
        this(service, section.getTitle(), queryTag, section.getLocale(), section.getTagId());
        this.section = section;
    }

    @Override
    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getCountryName() {
        return countryName;
    }

    public Integer getRank() {
        return rank;
    }

    public HomeFeedSection getSection() {
        return section;
    }

    public Boolean hasRank() {
        return rank != null;
    }

    @Override
    protected void addItems(List<ListItem> items) {
        // While loadedCount trails the held list, nothing is appended and the counter is only
        // raised to items.size(), so the next page is requested after the held items.
        if (loadedCount >= this.items.size()) {
            super.addItems(items);
        } else {
            loadedCount = this.items.size();
        }
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        int pageSize = 20;
        Single<List<ListItem>> result;
        // After resetPaging the counter is 0, so the held items are reused instead of fetched
        // again.
        if (loadedCount < this.items.size()) {
            result = Single.just(items);
        } else {
            // Fetches up to 20 entries from offset loadedCount, retries up to 3 times and parses
            // on the computation scheduler.
            result =
                    HomeFeedApi.getCategoryFeed(loadedCount, pageSize, categoryId, locale)
                            .retry(3L)
                            .observeOn(Schedulers.computation())
                            .flatMap(this::parseCategoryResponse);
        }

        return result
                .flatMap(this::bindArticleSections)
                .toObservable();
    }

    private SingleSource<List<ListItem>> bindArticleSections(List<ListItem> list) {

        if (section != null) {
            for (ListItem listItem : list) {
                // Items of list type 2 are treated as ArticleBlock and get this feed's section.
                if (listItem.getType() == 2) {
                    ArticleBlock articleModel = ((ArticleBlock) listItem);
                    articleModel.getArticle().setHomeFeedSection(this.section);
                }
            }
        }

        return Single.just(list);
    }

    public void resetPaging() {
        exhausted = false;
        loadedCount = 0;
    }

    @Override
    protected String getEndpoint() {
        return "categories";
    }

    private SingleSource<List<ListItem>> parseCategoryResponse(JsonElement response) {
        // A JSON null reply ends paging with an empty page.
        if (response.isJsonNull()) {
            // Null final result
            exhausted = true;
            return Single.just(new ArrayList<>());
        }

        JsonObject resultObject = response.getAsJsonObject();

        if (resultObject.has("items") && resultObject.get("items").isJsonArray()) {
            JsonElement items = resultObject.get("items");

            JsonArray array = items.getAsJsonArray();
            if (array.size() == 0) {
                exhausted = true;
                List<ListItem> list = new ArrayList<>();

                // An empty page adds an EndOfListItem only when the held list does not already end
                // with one.
                ListItem lastItem = this.items.isEmpty() ? null : this.items.get(this.items.size()-1);

                if (!(lastItem instanceof EndOfListItem)){ // do not allow two consecutive EndOfList blocks
                    list.add(new EndOfListItem());
                }

                return Single.just(list);
            }

            // The counter grows by the raw entry count before parsing; 20 entries move it from 0
            // to 20.
            loadedCount+=array.size();

            return parseItems(array);
        }

        // A reply without an items array also ends paging and is reported as an error.
        exhausted = true;
        return Single.error(new IOException("Something went wrong"));
    }


    @Override
    protected Observable<List<ListItem>> loadArticleDetails(List<ListItem> items) {
        return super.loadArticleDetails(items)
                .flatMap(it -> loadIfAllowed(items, it));
    }

    /**
     * Offline, details pass through unchanged; online, a FeedSectionsTask runs on the main thread
     * with both lists.
     */
    private Observable<List<ListItem>> loadIfAllowed(List<ListItem> items, List<ListItem> it) {
        if (!NetworkMonitor.isNetworkConnected()) {
            return Observable.just(it);
        }
        return Observable.fromCallable(new FeedSectionsTask(this, items, it)).subscribeOn(AndroidSchedulers.mainThread());
    }

    // Picks a cover for articles without one and preloads its image
    private List loadThumbnails(List<ListItem> items, List result) {

        for (ListItem item : items) {
            if (item instanceof ArticleBlock) {
                Article article = ((ArticleBlock) item).getArticle();
                if (article.getPrimaryBlock() == null){
                    // Only articles without a primary block get a cover, and only when the sizer
                    // finds one.
                    ImageBlock findCover = coverResolver.pickBestPage(article);
                    if (findCover != null) {
                        article.setPrimaryBlock(findCover);
                        // submit() starts loading the image into Glide's cache without a view
                        // target.
                        Glide.with(AppContainer.peekInstance().getAppContext())
                                .load(GlideModels.fallback(findCover))
                                .submit();
                    }
                }
            }
        }

        // result is returned as given and is not changed.
        return result;
    }

    public List resolveCovers(List items, List result) {
        loadThumbnails(items, result);
        return result;
    }

}
