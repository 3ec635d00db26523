package com.evsanor.pressreader.android.core.events;

/**
 * Posted when a subscription has been cleared.
 */
public class SubscriptionClearedEvent {
}
