/*
 * Mutable box for one value; SearchFilter sources are of this type.
 */
package com.evsanor.pressreader.android.search;

public class ValueHolder<T> {
    public T value;
}
