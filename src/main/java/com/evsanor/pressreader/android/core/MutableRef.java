/*
 * Holds one reassignable value so several lambdas can share and update it.
 */
package com.evsanor.pressreader.android.core;

public final class MutableRef<T> {

    public T value;

    public MutableRef() {

    }

    public MutableRef(T value) {
        this.value = value;
    }
}
