/*
 * A list of Opinion objects built from a JSON array, kept in array order.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.opinion.Opinion;

public class OpinionList extends CountedList<Opinion> {

    public OpinionList(int size, int mapCapacity) {
        super(size, mapCapacity);
    }

    public static OpinionList fromJson(JsonArray array, int mapCapacity) {
        // A null array gives an empty list. mapCapacity is passed through unchanged, whereas
        // CollectionList sizes it from the array.
        OpinionList instance = new OpinionList(array != null? array.size() : 0, mapCapacity);

        if (array != null) {
            for (JsonElement elem : array) {
                instance.add(new Opinion(elem.getAsJsonObject()));
            }
        }           
        return instance;
    }
}
