/*
 * Dagger factory producing an AnalyticsEventTracker built around a HotZoneManager supplied by the
 * injected provider.
 */
package com.evsanor.pressreader.android.core.analytics;

import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;

import javax.inject.Provider;

public final class SessionFactory implements dagger.internal.Factory<AnalyticsEventTracker> {

    private final Provider<HotZoneManager> source;

    public SessionFactory(Provider<HotZoneManager> source) {
        this.source = source;
    }

    public static SessionFactory create(Provider<HotZoneManager> source) { return new SessionFactory(source); };

    public static AnalyticsEventTracker provide(HotZoneManager source) {
        return new AnalyticsEventTracker(source);
    }

    @Override
    public AnalyticsEventTracker get() {
        // No caching here: every get asks the provider again and constructs a separate
        // AnalyticsEventTracker.
        return provide(source.get());
    }
}
