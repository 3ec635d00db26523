/*
 * Holds two Service references, first and second, set once in the constructor and read back
 * through getters.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.Service;

public class ServicePair {
    private Service first;
    private Service second;

    public ServicePair(Service first, Service second) {
        this.first = first;
        this.second = second;
    }

    public Service getFirst() {
        return first;
    }

    public Service getSecond() {
        return second;
    }
}
