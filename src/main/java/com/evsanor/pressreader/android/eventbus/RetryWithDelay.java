/*
 * RxJava retryWhen handler that resubscribes after a fixed delay and gives up once a count is
 * reached.
 */
package com.evsanor.pressreader.android.eventbus;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public class RetryWithDelay implements Function<Flowable<Throwable>, Publisher<?>> {


    private final int maxRetries;
    private final int delayMillis;

    private int retryCount;

    public RetryWithDelay(final int maxRetries, final int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
        this.retryCount = 0;
    }

    @Override
    public Publisher<?> apply(Flowable<Throwable> inputObservable) {
        return inputObservable
                .flatMap(new Function<Throwable, Publisher<?>>() {
                    @Override
                    public Publisher<?> apply(Throwable throwable) {
                        // The counter is pre-incremented and lives on the instance. With
                        // maxRetries 3, two delayed retries happen and the third error is emitted;
                        // the count is not reset between uses of the same instance.
                        if (++retryCount < maxRetries) {
                            return Flowable.timer(delayMillis, TimeUnit.MILLISECONDS);
                        }
                        return Flowable.error(throwable);
                    }
                });
    }
}
