/*
 * Counts started requests atomically; reset zeroes the count and tells a registered Espresso
 * idling callback that the resource is idle.
 */
package com.evsanor.pressreader.android.di.util;

import androidx.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCounter {
    private AtomicInteger counter = new AtomicInteger();

    private volatile IdlingResource.ResourceCallback listener;

    public final void reset() {
        counter.set(0);
        // Reads the volatile field once, so the null check and the call use the same callback.
        IdlingResource.ResourceCallback listener = this.listener;
        if (listener != null) {
            listener.onTransitionToIdle();
        }
    }

    public final void increment() {
        counter.getAndIncrement();
    }
}
