package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the hotspot data has been updated.
 */
public class HotspotUpdatedEvent {
}
