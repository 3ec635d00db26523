package com.evsanor.pressreader.android.eventbus;

import g.b.f0.i_2;

import java.util.concurrent.TimeUnit;

import k.b.a;

public class RetryWithDelay implements i_2<g.b.i_2<Throwable>, a<?>> {


    private final int maxRetries;
    private final int delayMillis;

    /**
     * Never reset, so every stream sharing this instance counts toward maxRetries.
     */
    private int retryCount;

    public RetryWithDelay(final int maxRetries, final int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
        this.retryCount = 0;
    }

    @Override
    public a<?> apply(g.b.i_2<Throwable> inputObservable) {
        return inputObservable
                .u(new i_2<Throwable, a<?>>() {
                    @Override
                    public a<?> apply(Throwable throwable) {
                        // Pre-increment: with maxRetries 3, the first two errors are delayed by
                        // delayMillis and the third is passed on.
                        if (++retryCount < maxRetries) {
                            return g.b.i_2.T(delayMillis, TimeUnit.MILLISECONDS);
                        }
                        return g.b.i_2.p(throwable);
                    }
                });
    }
}
