/*
 * Marks the end of a feed as list type 6.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

public class EndOfListItem implements ListItem{

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public long getItemId() {
        // Fixed id, so every instance shares id 6.
        return 6L;
    }
}
