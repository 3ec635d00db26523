// Stand-in for Google Analytics for Android (play-services-analytics, not served here): hits are accepted and not sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
