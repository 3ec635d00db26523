package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the featured items have been updated.
 */
public class FeaturedUpdatedEvent {
}
