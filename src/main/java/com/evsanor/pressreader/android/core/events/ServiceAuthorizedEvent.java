package com.evsanor.pressreader.android.core.events;

/**
 * Posted when a service has been authorized.
 */
public class ServiceAuthorizedEvent {
}
