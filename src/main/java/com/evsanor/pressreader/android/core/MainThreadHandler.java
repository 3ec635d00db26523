/*
 * Lazily creates one shared Handler bound to the main looper; getMainHandler runs the
 * initialization itself, so callers need no separate setup step.
 */
package com.evsanor.pressreader.android.core;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler {

    private static Handler mainHandler;

    public static Handler getMainHandler() {
        initMainHandler();
        return mainHandler;
    }

    public static void initMainHandler() {
        if (mainHandler != null)
            return;

        mainHandler = new Handler(Looper.getMainLooper());
    }
}
