/*
 * Holds one app-wide boolean that starts false and can be read and set atomically from any thread.
 */
package com.evsanor.pressreader.android;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AtomicFlag {
    public static final AtomicBoolean active = new AtomicBoolean(false);
}
