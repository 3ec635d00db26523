/*
 * Sends each event string to Google Analytics as a screen view whose screen name is that string,
 * using a tracker created for the profile's tracker ID.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evsanor.pressreader.android.di.AppContainer;

public final class GoogleAnalyticsTracker implements EventSender {

    private final Tracker tracker;

    public GoogleAnalyticsTracker(TrackerConfig config) {
        tracker = GoogleAnalytics.getInstance(AppContainer.peekInstance().getAppContext()).newTracker(config.trackerID);
    }

    /**
     * Builds a fresh tracker on every call instead of reusing one; any Throwable is printed and
     * swallowed.
     */
    public static void sendEvent(String trackerID, String pattern) {
        try {
            Tracker t = GoogleAnalytics.getInstance(AppContainer.peekInstance().getAppContext()).newTracker(trackerID);
            t.setScreenName(pattern);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(String pattern) {
        // Failures are printed rather than thrown, so a failed hit never reaches the caller.
        try {
            if (tracker != null) {
                tracker.setScreenName(pattern);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
