/*
 * Talks to the full-text search endpoints of the account's current service: recommendations for a
 * typed pattern, and stored search history, which can be read or cleared per search area. Both
 * reads expect a JSON array of strings and wrap each string in a Suggestion or a HistoryEntry,
 * keeping the server's order.
 */
package com.evsanor.pressreader.android.core.net;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.search.HistoryEntry;

import io.reactivex.Completable;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class SearchApi {

    /**
     * rowCount is passed through as a request parameter; the returned list is not trimmed here.
     */
    public static Single<List<Suggestion>> getRecommendations(String query, int rowCount) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "fts/GetRecommendation")
                .addQueryParam("pattern", query)
                .addQueryParam("rowCount", String.valueOf(rowCount))
                .get2()
                .map(new Function<JsonElement, List<Suggestion>>() {
                    @Override
                    public List<Suggestion> apply(JsonElement jsonElement) throws Exception {
                        List<Suggestion> result = new ArrayList<>();
                        // A null reply gives an empty list, while a reply that is not an array
                        // makes getAsJsonArray throw, which fails the Single.
                        if (jsonElement != null) {
                            JsonArray array = jsonElement.getAsJsonArray();
                            if (array != null) {
                                // Presized to the reply length, since each element becomes exactly
                                // one Suggestion. An element that is not a string primitive makes
                                // getAsString throw.
                                result = new ArrayList<>(array.size());
                                for (int i = 0; i < array.size(); i++) {
                                    result.add(new Suggestion(array.get(i).getAsString()));
                                }
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * Holds one recommendation text; toString returns that text so anything rendering objects
     * through toString shows it directly.
     */
    public static class Suggestion {
        public String text;

        public Suggestion(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // A null or empty text falls back to Object.toString, giving the class name and hash
            // rather than an empty label.
            if (!TextUtils.isEmpty(text)) {
                return text;
            } else {
                return super.toString();
            }
        }
    }

    /**
     * Clears history only for the given area, sent as its decimal string; it uses a GET request
     * and ignores the reply body.
     */
    public static Completable removeHistory(int area) {
        String areaParam = String.valueOf(area);
        return new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "fts/RemoveHistory")
                .addQueryParam("SearchArea", areaParam)
                .get2()
                .ignoreElement();
    }

    /**
     * Unlike getRecommendations, this read goes through the content proxy and carries a SearchArea
     * parameter alongside the pattern and row count.
     */
    public static Single<List<HistoryEntry>> getHistory(String query, int area, int rowCount) {
        String areaParam = String.valueOf(area);
        return new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "fts/GetHistory")
                .addQueryParam("useContentProxy", String.valueOf(true))
                .addQueryParam("SearchArea", areaParam)
                .addQueryParam("pattern", query)
                .addQueryParam("rowCount", String.valueOf(rowCount))
                .get2()
                .map(new Function<JsonElement, List<HistoryEntry>>() {
                    @Override
                    public List<HistoryEntry> apply(JsonElement jsonElement) throws Exception {
                        List<HistoryEntry> result = new ArrayList<>();
                        if (jsonElement != null) {
                            JsonArray array = jsonElement.getAsJsonArray();
                            if (array != null) {
                                result = new ArrayList<>(array.size());
                                for (int i = 0; i < array.size(); i++) {
                                    // Same mapping as getRecommendations: one HistoryEntry per
                                    // string element, in reply order.
                                    result.add(new HistoryEntry(array.get(i).getAsString()));
                                }
                            }
                        }
                        return result;
                    }
                });
    }
}
