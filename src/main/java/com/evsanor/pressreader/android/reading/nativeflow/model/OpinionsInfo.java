/*
 * Parses a JSON object's MyOpinions and Opinions arrays into two Opinion lists in array order;
 * both keys must hold arrays or the constructor throws. The has methods report whether each list
 * is non-empty.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.opinion.Opinion;

import java.util.ArrayList;
import java.util.List;

public class OpinionsInfo {
    private List<Opinion> myOpinions;
    private List<Opinion> opinions;

    public OpinionsInfo(JsonObject json) {
        myOpinions = parseOpinions(json.get("MyOpinions").getAsJsonArray());
        opinions = parseOpinions(json.get("Opinions").getAsJsonArray());
    }

    private List<Opinion> parseOpinions(JsonArray json) {
        List<Opinion> result = new ArrayList<>(json.size());

        for (int i = 0; i < json.size(); i++) {
            // Each element must be an object and is passed whole to the Opinion constructor.
            result.add(new Opinion(json.get(i).getAsJsonObject()));
        }

        return result;
    }

    public List<Opinion> getOpinions() {
        return opinions;
    }

    public List<Opinion> getMyOpinions() {
        return myOpinions;
    }

    public boolean hasOpinions() {
        return opinions.size() > 0;
    }

    public boolean hasMyOpinions() {
        return myOpinions.size() > 0;
    }
}
