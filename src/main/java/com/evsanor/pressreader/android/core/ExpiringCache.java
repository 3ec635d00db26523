package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.view.ViewUtils;

import d.e.e_2;

import java.util.Date;

public class ExpiringCache<T> {

    private final e_2<String, Entry> cache;

    public ExpiringCache(int maxCount) {
        cache = new e_2<>(maxCount);
    }

    /**
     * expiresAt is epoch milliseconds; zero or negative means the entry never expires.
     */
    public void put(String key, long expiresAt, T value) {
        // All reads and writes lock on cache.
        synchronized (cache) {
            cache.e(key, new Entry(expiresAt, value));
        }
    }

    public void clear() {
        ViewUtils.closeQuietly(cache);
    }

    public T get(String key) {
        synchronized (cache) {
            final Entry entry = cache.d(key);
            // An expired entry is removed on this read and reported as missing.
            if (entry != null && entry.expiresAt > 0 && entry.expiresAt < new Date().getTime()) {
                cache.f(key);
                return null;
            }
            return (entry != null) ? entry.value : null;
        }
    }

    private class Entry {
        public final long expiresAt;
        public final T value;

        public Entry(long expiresAt, T value) {
            this.expiresAt = expiresAt;
            this.value = value;
        }
    }
}
