package com.evsanor.pressreader.android.di.util;

import d.u.a.a;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCounter {
    private AtomicInteger counter = new AtomicInteger();

    private volatile a listener;

    public final void reset() {
        counter.set(0);
        // Reads the volatile field once, so the null check and the call use the same reference
        // even if the field changes concurrently.
        a listener = this.listener;
        if (listener != null) {
            listener.a();
        }
    }

    public final void increment() {
        counter.getAndIncrement();
    }
}
