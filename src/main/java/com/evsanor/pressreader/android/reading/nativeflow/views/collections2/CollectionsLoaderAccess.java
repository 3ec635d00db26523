/*
 * Sets the package-private cache field of a loader from code outside its package.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections2;

import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;

public final class CollectionsLoaderAccess {
    public static void injectCollectionsCache(BaseCollectionsLoader loader, CollectionsCache cache) {
        loader.cache = cache;
    }
}
