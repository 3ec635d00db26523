/*
 * Records each handled throwable with Firebase Crashlytics and swallows any failure of that call,
 * so handle never throws.
 */
package com.evsanor.pressreader.android.core.errorhandling;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsErrorHandler implements ErrorHandler {
    @Override
    public void handle(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Throwable ex) {
        }
    }
}
