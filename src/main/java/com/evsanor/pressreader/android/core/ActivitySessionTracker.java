/*
 * Counts started and ended activity sessions to tell when the app enters and leaves the
 * foreground, and records each transition in the injected settings. beginSession and endSession
 * are meant to be paired: the first begin runs onSessionStarted, and each end that leaves the
 * count at zero runs onIdle. The single instance is created lazily and uses its settings only
 * after injection.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.di.AppContainer;

public class ActivitySessionTracker {

    private static ActivitySessionTracker instance;

    private long lastActiveTime;

    private int activeCount;

    AppSettings syncController;

    private ActivitySessionTracker() {
        // Injection has to come first because the next line already dereferences syncController.
        AppContainer.peekInstance().
                getAppComponent().inject(this);

        syncController.checkCurrentVersionInstalled();
    }

    public static ActivitySessionTracker getInstance() {
        if (instance == null) {
            synchronized (ActivitySessionTracker.class) {
                if (instance == null) {
                    instance = new ActivitySessionTracker();
                }
            }
        }

        return instance;
    }

    private void onIdle() {
        if (!syncController.hadLongSession()) {
            // lastActiveTime is set only when a session starts, so this measures the whole
            // foreground span; for example, 6 minutes is 360000 ms, which is above 300000 and
            // marks a long session.
            long idleSince = System.currentTimeMillis() - getLastActiveTime();
            if (idleSince > 5 * 60 * 1000) {
                syncController.markHadLongSession();
            }
        }

        syncController.markAppBackground();
    }

    private void onSessionStarted() {
        lastActiveTime = System.currentTimeMillis();

        // This branch runs when the settings still report foreground, which is the state
        // markAppForeground leaves until onIdle calls markAppBackground.
        if (!syncController.isAppBackground()) {
            if (syncController.isAppFirstRun()) {
                syncController.markUnhandledCrashVersion();
            }
        }

        if (!syncController.isAppFirstRun()) {
            syncController.markAppFirstRun();
        }

        syncController.markAppForeground();
    }

    public long getLastActiveTime() {
        // Before the first session this returns the current time, so onIdle sees an idle span near
        // zero.
        return lastActiveTime == 0 ? System.currentTimeMillis() : lastActiveTime;
    }

    public void beginSession() {
        ++activeCount;
        if (activeCount == 1) {
            onSessionStarted();
        }
    }

    public void endSession() {
        // The count never drops below zero, but an extra endSession at zero still runs onIdle
        // again.
        if (activeCount > 0) {
            --activeCount;
        }

        if (activeCount == 0) {
            onIdle();
        }
    }
}
