/*
 * Dagger factory that builds a TrackerRepository from an injected Context.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrackerRepositoryFactory implements Factory<TrackerRepository> {
    private final Provider<Context> context;

    public TrackerRepositoryFactory(Provider<Context> context) {
        this.context = context;
    }

    public static TrackerRepositoryFactory create(Provider<Context> context) { return new TrackerRepositoryFactory(context); }

    public static TrackerRepository provide(Context context) {
        return new TrackerRepository(context);
    }

    @Override
    public TrackerRepository get() {
        // Each get call creates a new repository with its own TrackerConfigCache, so in-memory
        // caches are not shared between instances while the preferences file is.
        return provide(context.get());
    }
}
