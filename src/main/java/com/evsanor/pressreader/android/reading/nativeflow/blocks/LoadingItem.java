/*
 * Header row marked by id and type -3, keeping HeaderItem's fixed state 2.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

public class LoadingItem extends HeaderItem {

    @Override
    public long getItemId() {
        return -3L;
    }

    @Override
    public int getType() {
        return -3;
    }
}
