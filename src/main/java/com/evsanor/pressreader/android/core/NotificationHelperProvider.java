/*
 * Dagger factory that returns a new NotificationHelper on every get call; the factory itself is a
 * single instance, created on first use through the nested holder class.
 */
package com.evsanor.pressreader.android.core;

import dagger.internal.Factory;

public final class NotificationHelperProvider implements Factory<NotificationHelper> {
    public NotificationHelper get() {
        return NotificationHelperProvider.create();
    }

    public static NotificationHelperProvider getInstance() {
        return Holder.INSTANCE;
    }

    public static NotificationHelper create() {
        return new NotificationHelper();
    }
    private static final class Holder {

        private static final NotificationHelperProvider INSTANCE = new NotificationHelperProvider();
    }
}
