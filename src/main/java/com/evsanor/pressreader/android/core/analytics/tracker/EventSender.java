/*
 * Package-private contract that delivers one already substituted event string to a backend.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

interface EventSender {
    void send(String event);
}
