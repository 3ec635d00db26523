/*
 * Four speed steps whose int values run from 50 to 200 in steps of 50.
 */
package com.evsanor.pressreader.android.readaloud.pacing;

public enum PlaybackSpeed {

    SLOW(50),
    REGULAR(100),
    FAST(150),
    THE_FASTEST(200);

    private final int value;

    PlaybackSpeed(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
