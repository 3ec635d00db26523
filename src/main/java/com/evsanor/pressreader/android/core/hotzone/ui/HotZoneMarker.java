/*
 * Empty type returned by HotZoneProvider, which the floating button checks for null.
 */
package com.evsanor.pressreader.android.core.hotzone.ui;

public class HotZoneMarker {
}
