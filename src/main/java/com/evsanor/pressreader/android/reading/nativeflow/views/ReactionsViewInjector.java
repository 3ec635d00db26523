/*
 * Assigns an ItemVoteRepository to a ReactionsView's package-private presenter field, the object
 * sendReaction submits votes through.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import com.evsanor.pressreader.android.reading.nativeflow.cache.ItemVoteRepository;

public final class ReactionsViewInjector {

    public static void injectItemVoteRepository(ReactionsView instance, ItemVoteRepository presenter) {
        instance.presenter = presenter;
    }
}
