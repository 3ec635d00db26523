/*
 * Assigns the settings field directly, which works because the field is package-private and this
 * class is in the same package.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.config.AppSettings;

/**
 * Injects the settings dependency into {@link ActivitySessionTracker}.
 */
public final class SessionTrackerInjector {

    public static void injectSyncController(ActivitySessionTracker instance, AppSettings appSettings) {
        instance.syncController = appSettings;
    }
}
