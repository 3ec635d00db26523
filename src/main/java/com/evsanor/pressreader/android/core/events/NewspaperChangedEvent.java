package com.evsanor.pressreader.android.core.events;

/**
 * Posted when a newspaper's data has changed.
 */
public class NewspaperChangedEvent {
}
