/*
 * Pairs a numeric id with a name, both set in the constructor and exposed only through getters.
 */
package com.evsanor.pressreader.android.reading.nativeflow.view.model;

public class ItemKey {

    private long id;
    private String name;

    public ItemKey(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
