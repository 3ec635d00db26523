/*
 * Single-method contract for objects that can reload themselves on request.
 */
package com.evsanor.pressreader.android.core.analytics;

public interface Reloadable {
    void reload();
}
