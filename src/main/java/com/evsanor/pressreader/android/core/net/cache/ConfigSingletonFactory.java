/*
 * Dagger factory for SubscriptionCache. getInstance() shares one factory, created lazily and
 * thread-safely through the holder class, and get() builds a new cache on every call.
 */
package com.evsanor.pressreader.android.core.net.cache;

import dagger.internal.Factory;

public final class ConfigSingletonFactory implements Factory<SubscriptionCache> {

    private static final class Holder {
        private static final ConfigSingletonFactory instance = new ConfigSingletonFactory();
    }

    public static ConfigSingletonFactory getInstance() {
        return Holder.instance;
    }

    public static SubscriptionCache newInstance() {
        return new SubscriptionCache();
    }

    @Override
    public SubscriptionCache get() {
        return newInstance();
    }
}
