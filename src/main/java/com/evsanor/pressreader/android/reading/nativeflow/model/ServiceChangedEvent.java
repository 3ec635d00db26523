/*
 * Carries no data; ServiceConfig posts it after publishing a freshly loaded config.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

public final class ServiceChangedEvent {
}
