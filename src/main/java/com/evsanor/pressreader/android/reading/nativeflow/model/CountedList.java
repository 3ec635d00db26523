/*
 * ArrayList that also carries an int count set apart from its size; adding or removing elements
 * never changes it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import java.util.ArrayList;

public class CountedList<T> extends ArrayList<T> {
    private int count;

    public CountedList(int initialCapacity, int count) {
        super(initialCapacity);
        this.count = count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
