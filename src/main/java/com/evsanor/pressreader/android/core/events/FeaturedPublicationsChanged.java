package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the featured publications must be reloaded.
 */
public class FeaturedPublicationsChanged {
}
