/*
 * Supplies Confirm3DSService instances through the Dagger Factory interface, with one shared
 * provider and a new service built on every get call. The provider holds no state of its own, so
 * the shared instance can serve any number of callers.
 */
package com.evsanor.pressreader.android.core.net;

import dagger.internal.Factory;

public final class Confirm3DSServiceProvider implements Factory<Confirm3DSService> {

    // Lazily initialized singleton holder
    private static final class InstanceHolder {
        private static final Confirm3DSServiceProvider INSTANCE = new Confirm3DSServiceProvider();
    }

    public static Confirm3DSServiceProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static Confirm3DSService createService() {
        return new Confirm3DSService();
    }

    @Override
    public Confirm3DSService get() {
        return createService();
    }
}
