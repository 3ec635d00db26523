package com.evsanor.pressreader.android.core.analytics.tracker;

import com.google.android.gms.analytics.a;
import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.e_2;
import com.evsanor.pressreader.android.di.AppContainer;

public final class GoogleAnalyticsTracker implements EventSender {

    /**
     * Looked up once, at construction; a failure there is not caught here and escapes from the
     * EventTracker constructor.
     */
    private final e_2 tracker;

    public GoogleAnalyticsTracker(TrackerConfig config) {
        tracker = a.i(AppContainer.peekInstance().getAppContext()).k(config.trackerID);
    }

    /**
     * Looks the tracker up on every call and catches every Throwable, so a reporting failure never
     * reaches the caller.
     */
    public static void sendEvent(String trackerID, String pattern) {
        try {
            e_2 t = a.i(AppContainer.peekInstance().getAppContext()).k(trackerID);
            t.i(pattern);
            t.f(new c_2().a());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(String pattern) {
        try {
            if (tracker != null) {
                tracker.i(pattern);
                tracker.f(new c_2().a());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
