package com.evsanor.pressreader.android.core.events;

/**
 * Posted when personalization is completed.
 */
public class PersonalizationEvent {
}
