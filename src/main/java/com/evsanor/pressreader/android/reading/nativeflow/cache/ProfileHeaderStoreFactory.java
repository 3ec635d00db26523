package com.evsanor.pressreader.android.reading.nativeflow.cache;

import f.b.d_2;

/**
 * One factory is created lazily through the holder class. Every get() builds a new
 * ProfileHeaderStore.
 */
public final class ProfileHeaderStoreFactory implements d_2<ProfileHeaderStore> {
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
