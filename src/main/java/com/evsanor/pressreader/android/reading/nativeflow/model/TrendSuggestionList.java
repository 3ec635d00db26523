/*
 * Builds a list of trend suggestions from a JSON array and hands the list a separate total count
 * through the CountedList constructor.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.opinion.TrendSuggestion;

public class TrendSuggestionList extends CountedList<TrendSuggestion> {

    public TrendSuggestionList(int initialCapacity, int count) {
        super(initialCapacity, count);
    }

    /**
     * A null array yields an empty list that still carries count, so getCount can exceed size.
     */
    public static TrendSuggestionList fromJson(JsonArray article, int count) {

        // Capacity is set to the array size, so adding each element needs no regrowth. For
        // example, three elements give capacity 3.
        TrendSuggestionList trendSuggestedOpinions = new TrendSuggestionList(article == null ? 0 : article.size(), count);

        if (article != null) {
            for (JsonElement opinion : article) {
                // Each element must be a JSON object. Otherwise Gson's getAsJsonObject throws and
                // no list is returned.
                trendSuggestedOpinions.add(new TrendSuggestion(opinion.getAsJsonObject()));
            }
        }

        return trendSuggestedOpinions;
    }
}
