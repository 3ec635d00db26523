/*
 * Per-key memoizing transformer for RxJava Singles. Instances live in a static map keyed by
 * string, and once a Single passed through one has succeeded, later applications emit the stored
 * value without subscribing upstream.
 */
package com.evsanor.pressreader.android.eventbus;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Consumer;

import java.util.HashMap;

public final class CachedSingle<T> implements SingleTransformer<T, T> {

    private final static HashMap<String, Object> instances = new HashMap<>();

    private T value;

    private CachedSingle() {
    }

    public static synchronized <T> CachedSingle<T> getInstance(final String key) {
        if (!instances.containsKey(key)) {
            instances.put(key, new CachedSingle<T>());
        }
        return (CachedSingle<T>) instances.get(key);
    }

    @Override
    public SingleSource<T> apply(Single<T> upstream) {
        // Until a first success, every application subscribes upstream; an error stores nothing,
        // so the next application tries again.
        return value != null ?
                Single.just(value) :
                upstream.doOnSuccess(new Consumer<T>() {
                    @Override
                    public void accept(T t) {
                        CachedSingle.this.value = t;
                    }
                });
    }
}
