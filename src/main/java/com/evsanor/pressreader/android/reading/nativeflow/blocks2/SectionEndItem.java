package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

/**
 * Marker for a feed item that closes the open home feed section; HomeFeedProvider adds the
 * section caption when it meets one.
 */
public interface SectionEndItem extends ListItem {
}
