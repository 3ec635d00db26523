/*
 * Dagger factory for PostDraftStore: one shared factory is created lazily through a holder class,
 * and each get() or create() returns a new store.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import dagger.internal.Factory;

public final class PostDraftStoreFactory implements Factory<PostDraftStore> {
    private static final class PostDraftStoreHolder {
        private static final PostDraftStoreFactory instance = new PostDraftStoreFactory();
    }

    public static PostDraftStoreFactory getInstance() {
        return PostDraftStoreHolder.instance;
    }

    public static PostDraftStore create() {
        return new PostDraftStore();
    }

    @Override
    public PostDraftStore get() {
        return create();
    }
}
