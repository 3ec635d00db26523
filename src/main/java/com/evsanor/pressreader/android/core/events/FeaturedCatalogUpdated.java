package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the featured catalog has been reloaded.
 */
public class FeaturedCatalogUpdated {
}
