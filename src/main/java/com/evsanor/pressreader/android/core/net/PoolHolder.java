/*
 * Holds one process-wide ExpiringCache, constructed with 10, which clear empties.
 */
package com.evsanor.pressreader.android.core.net;

import com.evsanor.pressreader.android.core.ExpiringCache;

public final class PoolHolder {

    final static ExpiringCache<Object> pool = new ExpiringCache<Object>(10);

    public static void clear() {
        pool.clear();
    }

}
