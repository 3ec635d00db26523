/*
 * Dagger factory that is itself a lazily created singleton through its holder class, yet builds a
 * new CollectionsCache on every get(). Each new cache also registers its own bus subscription in
 * its constructor.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import dagger.internal.Factory;

public final class CollectionsCacheFactory implements Factory<CollectionsCache> {
    private static final class InstanceHolder {
        private static final CollectionsCacheFactory instance = new CollectionsCacheFactory();
    }

    public static CollectionsCacheFactory getInstance() {
        return InstanceHolder.instance;
    }

    public static CollectionsCache createCache() {
        return new CollectionsCache();
    }

    @Override
    public CollectionsCache get() {
        return createCache();
    }
}
