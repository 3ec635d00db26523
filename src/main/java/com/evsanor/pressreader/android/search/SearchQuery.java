/*
 * Holds search parameters in a JSON object: text queries keep the text under "query", with an
 * optional scope under "in", while profile bookmark queries carry type, profileId and an optional
 * bookmarkId. Getters use optString, so an absent key yields an empty string, not null, and
 * toString gives the JSON text.
 */
package com.evsanor.pressreader.android.search;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.article.Article;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchQuery {
    /**
     * Fixed reference, but its contents change through merge.
     */
    final private JSONObject params = new JSONObject();
    private Article article;

    public SearchQuery(String query) {
        try {
            // A null query is not stored as a key, so getQuery then returns an empty string.
            params.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is stored as "query", so getQuery() on the result returns it.
     */
    public static SearchQuery forQuery(String query) {
        return new SearchQuery(query);
    }

    public static SearchQuery forProfileBookmark(String profile, String bookmark) {
        try {
            JSONObject p = new JSONObject()
                    .put("type", "profile")
                    .put("profileId", profile);

            if(!TextUtils.isEmpty(bookmark)) {
                p.put("bookmarkId", bookmark);
            }

            // No "query" key is set, so getQuery on the result returns an empty string; the method
            // returns null only when building the JSON fails.
            return new SearchQuery().merge(p);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies every key of q, replacing any existing value, e.g. merging {"query":"b"} into a query
     * for "a" makes getQuery return "b". Returns this for chaining.
     */
    public SearchQuery merge(JSONObject q) {
        try {
            Iterator<String> iti = q.keys();

            while (iti.hasNext()) {
                String key = iti.next();
                params.put(key, q.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public SearchQuery(String query, String scope) {
        try {
            params.put("query", query);
            params.put("in", scope);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SearchQuery() {
    }

    public Article getArticle() {
        return article;
    }

    public String getString(String key) {
        return params.optString(key);
    }

    public String getStringOr(String key, String dv) {
        // The default is returned only when the key is absent.
        return params.optString(key, dv);
    }

    public String getQuery() {
        return params.optString("query");
    }

    @Override
    public String toString() {
        return params.toString();
    }

    public void setArticle(Article article) {
        this.article = article;
    }
}
