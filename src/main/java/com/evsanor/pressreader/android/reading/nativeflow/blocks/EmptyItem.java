/*
 * Header row whose id and type are both -4, keeping HeaderItem's fixed state 2.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

public class EmptyItem extends HeaderItem {
    @Override
    public long getItemId() {
        return -4L;
    }

    @Override
    public int getType() {
        return -4;
    }
}
