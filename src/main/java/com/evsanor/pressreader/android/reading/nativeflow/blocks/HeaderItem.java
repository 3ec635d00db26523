/*
 * Synthetic row that wraps no item. It overrides both accessors that would read the null item,
 * reporting id and type -2, and pins state to 2, so setState has no visible effect.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

public class HeaderItem extends ListItem {

    public HeaderItem() {
        super(null);
    }

    @Override
    public long getItemId() {
        return -2L;
    }

    @Override
    public int getState() {
        return 2;
    }

    @Override
    public int getType() {
        return -2;
    }
}
