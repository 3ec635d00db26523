/*
 * Dagger factory for ProfileHeaderStore: one shared factory is created lazily through a holder
 * class, and each get() or create() returns a new store.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import dagger.internal.Factory;

public final class ProfileHeaderStoreFactory implements Factory<ProfileHeaderStore> {
    private static final class ProfileHeaderStoreHolder {
        private static final ProfileHeaderStoreFactory instance = new ProfileHeaderStoreFactory();
    }

    public static ProfileHeaderStoreFactory getInstance() {
        return ProfileHeaderStoreHolder.instance;
    }

    public static ProfileHeaderStore create() {
        return new ProfileHeaderStore();
    }

    @Override
    public ProfileHeaderStore get() {
        return create();
    }
}
