package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the catalog has changed.
 */
public class CatalogChangedEvent {
}
