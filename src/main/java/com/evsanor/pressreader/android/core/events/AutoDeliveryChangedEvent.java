package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the auto-delivery settings change.
 */
public class AutoDeliveryChangedEvent {
}
