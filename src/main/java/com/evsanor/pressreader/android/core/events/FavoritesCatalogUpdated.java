package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the favorites catalog has been reloaded.
 */
public class FavoritesCatalogUpdated {
}
