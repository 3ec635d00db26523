package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.opinion.TrendSuggestion;

public class OpinionList2 extends CountedList<TrendSuggestion> {

    public OpinionList2(int initialCapacity, int count) {
        super(initialCapacity, count);
    }

    /**
     * A null array yields an empty list that still carries count, so getCount can exceed size.
     */
    public static OpinionList2 fromJson(JsonArray article, int count) {

        OpinionList2 trendSuggestedOpinions = new OpinionList2(article == null ? 0 : article.size(), count);

        if (article != null) {
            for (JsonElement opinion : article) {
                trendSuggestedOpinions.add(new TrendSuggestion(opinion.getAsJsonObject()));
            }
        }

        return trendSuggestedOpinions;
    }
}
