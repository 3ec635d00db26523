/*
 * Dagger factory that wraps the injected set of AnalyticsTracker plugins in a new
 * TrackerDispatcher.
 */
package com.evsanor.pressreader.android.core.analytics;

import java.util.Set;

import javax.inject.Provider;

public final class PluginSetFactory implements dagger.internal.Factory<TrackerDispatcher> {
    private final Provider<Set<AnalyticsTracker>> plugins;

    public PluginSetFactory(Provider<Set<AnalyticsTracker>> plugins) {
        this.plugins = plugins;
    }

    public static PluginSetFactory create(Provider<Set<AnalyticsTracker>> plugins) { return new PluginSetFactory(plugins); };

    public static TrackerDispatcher provide(Set<AnalyticsTracker> plugins) {
        return new TrackerDispatcher(plugins);
    }

    @Override
    public TrackerDispatcher get() {
        // Reads the provider on every call and builds a fresh dispatcher each time; this class
        // keeps no instance of its own.
        return provide(plugins.get());
    }
}
