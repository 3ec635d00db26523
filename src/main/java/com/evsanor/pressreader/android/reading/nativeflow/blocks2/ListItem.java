package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

/**
 * Generic model for items used in lists
 */

public
interface ListItem {
    /**
     * Get item type
     */
    int getType();

    /**
     * Returns item's token or null
     */
    String getToken();

    /**
     * Returns item's ID
     */
    long getItemId();
}
