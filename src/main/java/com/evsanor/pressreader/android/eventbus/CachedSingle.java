package com.evsanor.pressreader.android.eventbus;

import g.b.b0;
import g.b.c0;
import g.b.f0.f_2;
import g.b.x;

import java.util.HashMap;

public final class CachedSingle<T> implements c0<T, T> {

    private final static HashMap<String, Object> instances = new HashMap<>();

    private T value;

    private CachedSingle() {
    }

    /**
     * One instance per key, shared by all callers; the unchecked cast means everyone using a key
     * must agree on T.
     */
    public static synchronized <T> CachedSingle<T> getInstance(final String key) {
        if (!instances.containsKey(key)) {
            instances.put(key, new CachedSingle<T>());
        }
        return (CachedSingle<T>) instances.get(key);
    }

    /**
     * Once a value is stored, upstream is never used again.
     */
    @Override
    public b0<T> b(x<T> upstream) {
        return value != null ?
                x.B(value) :
                upstream.s(new f_2<T>() {
                    @Override
                    public void accept(T t) {
                        CachedSingle.this.value = t;
                    }
                });
    }
}
