/*
 * Dagger factory for ItemVoteRepository: one shared factory is created lazily through a holder
 * class, and each get() or create() returns a new repository.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import dagger.internal.Factory;

public final class ItemVoteRepositoryFactory implements Factory<ItemVoteRepository> {
    private static final class ItemVoteRepositoryHolder {
        private static final ItemVoteRepositoryFactory instance = new ItemVoteRepositoryFactory();
    }

    public static ItemVoteRepositoryFactory getInstance() {
        return ItemVoteRepositoryHolder.instance;
    }

    public static ItemVoteRepository create() {
        return new ItemVoteRepository();
    }

    @Override
    public ItemVoteRepository get() {
        return create();
    }
}
