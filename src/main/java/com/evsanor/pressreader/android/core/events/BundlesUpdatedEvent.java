package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the bundles on offer have changed.
 */
public class BundlesUpdatedEvent {
}
