/*
 * Size-bounded LRU cache of string keys whose entries can carry an expiry time. Every operation
 * synchronizes on the inner LruCache, so put, get and clear do not interleave.
 */
package com.evsanor.pressreader.android.core;

import androidx.collection.LruCache;

import java.util.Date;

public class ExpiringCache<T> {

    private final LruCache<String, Entry> cache;

    public ExpiringCache(int maxCount) {
        cache = new LruCache<>(maxCount);
    }

    public void put(String key, long expiresAt, T value) {
        synchronized (cache) {
            cache.put(key, new Entry(expiresAt, value));
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.evictAll();
        }
    }

    public T get(String key) {
        synchronized (cache) {
            final Entry entry = cache.get(key);
            // Expiry is checked lazily on read. An expiresAt of zero or less never expires, while
            // a past epoch-millisecond time removes the entry and returns null; for example,
            // expiresAt 1000 with the clock at 2000 gives null.
            if (entry != null && entry.expiresAt > 0 && entry.expiresAt < new Date().getTime()) {
                cache.remove(key);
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
