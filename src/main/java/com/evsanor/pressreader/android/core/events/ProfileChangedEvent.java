package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the user profile has changed.
 */
public class ProfileChangedEvent {
}
