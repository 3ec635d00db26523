/*
 * Builds the article-related API calls as RxJava Singles over ApiRequest. It can fetch one
 * article, batches of items or articles by id list, or reading-position info, and it can look an
 * article up by display name through an in-memory list. Id collections are joined into one
 * comma-separated query value. Article JSON is handed to ArticleParser only after switching to the
 * computation scheduler. getCachedArticle scans the static cachedArticles list first and requests
 * only on a miss; it appends each fetched article, so a later call with the same name and language
 * returns it without a request.
 */
package com.evsanor.pressreader.android.core.net;

import io.reactivex.schedulers.Schedulers;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ReadingPosition;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.json.JsonHelper;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArticleRequests {

    /**
     * Process-wide list shared by every getCachedArticle call. Entries are only ever appended in
     * this class. The copy-on-write list lets one thread iterate while another thread's success
     * callback adds to it.
     */
    private static List<CachedArticle> cachedArticles = new CopyOnWriteArrayList<>();

    /**
     * Sends Integer.MAX_VALUE as articleFields, the top of the int range that getArticles accepts
     * as fieldsToInclude. The JSON object is parsed into an Article on the computation scheduler,
     * not on the thread that delivered the response.
     */
    public static Single<Article> getArticle(Service service, String articleId){
        return new ApiRequest(service, "v1/articles/" + articleId)
                .addQueryParam("confirm", "true")
                .addQueryParam("articleFields", Integer.toString(Integer.MAX_VALUE))
                .get()
                .observeOn(Schedulers.computation())
                .map(e -> ArticleParser.parseArticle(e.getAsJsonObject()));
    }

    public static Single<JsonElement> getItems(Service service, Collection<String> ids, String viewType, Map<String, String> data) {
        // Each id gets a trailing comma, so ids a and b give "a,b,". An empty collection still
        // sends the articles parameter, with an empty value.
        StringBuilder articlesIds = new StringBuilder();
        for(String id : ids) {
            articlesIds.append(id).append(",");
        }
        ApiRequest articlesRequest = new ApiRequest(service, "articles/GetItems")
                .addQueryParam("articles", articlesIds.toString())
                .addQueryParam("pages", "")
                .addQueryParam("options", "1")
                .addQueryParam("comment", "LatestByAll")
                .addQueryParam("viewType", viewType);
        // data may be null, in which case only the fixed parameters are sent. Otherwise each
        // caller pair is added after the fixed ones.
        if (data != null) {
            for(String key : data.keySet()) {
                articlesRequest.addQueryParam(key, data.get(key));
            }
        }
        return articlesRequest.get();
    }

    /**
     * A hit needs both an equal language and the parsed article's display name equal to file, so
     * it relies on the server's display name matching the requested key. On a miss it fetches by
     * key. The result is cached only on success, so a failed request is tried again on the next
     * call.
     */
    public static Single<Article> getCachedArticle(Service service, String file, String lng) {
        for(CachedArticle cachedArticle : cachedArticles) {
            if(cachedArticle.language.equals(lng) && cachedArticle.article.getDisplayName().equals(file)) {
                return Single.just(cachedArticle.article);
            }
        }

        return new ApiRequest(service, "articles/GetArticle")
                    .addQueryParam("key", file)
                    .addQueryParam("options", "1")
                    .addQueryParam("lng", lng)
                    .addQueryParam("useContentProxy", "true")
                .get()
                .observeOn(Schedulers.computation())
                .map(e -> ArticleParser.parseArticle(e.getAsJsonObject()))
                .doOnSuccess(article -> cachedArticles.add(new CachedArticle(lng, article)));
    }

    /**
     * Calls getItems with viewType text and one extra language parameter.
     */
    public static Single<JsonElement> getTextItems(Service service,
                                              Collection<String> ids, String lng) {
        Map<String, String> data = new HashMap<>();
        data.put("language", lng);
        return getItems(service, ids, "text", data);
    }

    /**
     * Ids are joined the same way as in getItems. The response must be a JSON array; if it is not,
     * getAsJsonArray fails the Single.
     */
    public static Single<JsonArray> getArticles(Service service, Collection<String> ids, int fieldsToInclude, String lang) {
        StringBuilder articlesIds = new StringBuilder();
        for(String id : ids) {
            articlesIds.append(id).append(",");
        }
        return new ApiRequest(service, "v1/articles")
                .addQueryParam("ids", articlesIds.toString())
                .addQueryParam("articleFields", Integer.toString(fieldsToInclude))
                .addQueryParam("lang", lang)
                .get()
                .observeOn(Schedulers.computation())
                .map(JsonElement::getAsJsonArray);
    }

    /**
     * There is no observeOn here, so the mapping runs on whichever thread delivers the response.
     * ArticleNumber goes into pageNumber and CID into id.
     */
    public static Single<ReadingPosition> getArticleInfo(Service service, String articleId) {
        ApiRequest request = new ApiRequest(service, "articles/GetArticleInfo")
                .addQueryParam("articleId", articleId);

        return request.get()
                .map(jsonElement -> {
                    JsonObject root = jsonElement.getAsJsonObject();
                    ReadingPosition readingPosition = new ReadingPosition();
                    readingPosition.pageNumber = JsonHelper.getIntOrZero(root, "ArticleNumber");
                    readingPosition.id = JsonHelper.getString(root, "CID");

                    // IssueDate is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss in the default
                    // time zone. An empty value, or any parse failure, leaves date unset instead
                    // of failing the Single. A formatter is created per response because
                    // SimpleDateFormat must not be shared across threads.
                    String dt = JsonHelper.getString(root, "IssueDate");
                    if (!TextUtils.isEmpty(dt)) {
                        try {
                            SimpleDateFormat dtToStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            readingPosition.date = dtToStr.parse(dt);
                        } catch (Throwable throwable) {
                        }

                    }

                    return readingPosition;
                });
    }

    /**
     * Pairs a fetched article with the language it was requested in. equals compares language and
     * display name, the same two fields getCachedArticle matches on.
     */
    private static class CachedArticle {
        public final String language;
        public final Article article;

        public CachedArticle(String language, Article article) {
            this.language = language;
            this.article = article;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;
            if(obj == null || getClass() != obj.getClass())
                return false;
            CachedArticle that = (CachedArticle)obj;
            if(!that.language.equals(language))
                return false;
            if(!that.article.getDisplayName().equals(article.displayName))
                return false;
            return true;
        }
    }
}
