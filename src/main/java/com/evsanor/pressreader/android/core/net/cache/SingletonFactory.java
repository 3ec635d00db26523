/*
 * Dagger factory for ResponseCache. getInstance() returns one shared factory, which the holder
 * class creates on first use, and each get() returns a new, uncached ResponseCache.
 */
package com.evsanor.pressreader.android.core.net.cache;

import dagger.internal.Factory;

public final class SingletonFactory implements Factory<ResponseCache> {

    private static final class Holder {
        private static final SingletonFactory instance = new SingletonFactory();
    }
    
    public static SingletonFactory getInstance() {
        return Holder.instance;
    }
    
    public static ResponseCache newInstance() {
        return new ResponseCache();
    }
    
    @Override
    public ResponseCache get() {
        return newInstance();
    }
}
