/*
 * A list of Collection objects built from a JSON array, with optional removal of system-type
 * entries and a final sort.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections2.BaseCollectionsLoader;

import java.util.Collections;

public class CollectionList extends CountedList<Collection> {
    private String key = "";
    public CollectionList(int size, int mapCapacity) {
        super(size, mapCapacity);
    }

    public static CollectionList fromJsonFiltered(JsonArray array, boolean excludeSystem) {
        // A null array yields an empty list. Both capacities follow the array size.
        CollectionList instance = new CollectionList(array != null? array.size() : 0, array != null? array.size() : 0);

        if (array != null) {
            for (JsonElement elem : array) {
                final Collection c = Collection.fromJson(elem.getAsJsonObject());
                // Keeps every entry when excludeSystem is false; otherwise keeps only non-system
                // ones.
                if (!excludeSystem || (excludeSystem && !c.isSystemType())) {
                    instance.add(c);
                }
            }
        }           
        // Sorting happens after filtering, so the input order is not kept.
        Collections.sort(instance, new BaseCollectionsLoader.CollectionComparator());
        return instance;
    }
}
