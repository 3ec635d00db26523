/*
 * The floating button asks its host activity for a marker through this interface.
 */
package com.evsanor.pressreader.android.core.hotzone.ui;

public interface HotZoneProvider {
	HotZoneMarker getMarker();
}
