/*
 * Row wrapper around a blocks2 ListItem. Id and type are delegated to the wrapped item, while a
 * mutable state, starting at 2, is kept locally. Subclasses override these accessors to supply
 * synthetic ids or chosen view types.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

public class ListItem {
    private final com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem item;
    private int state = 2;

    public ListItem(com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem item) {
        this.item = item;
    }

    public com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem getItem() {
        return item;
    }

    public long getItemId() {
        return item.getItemId();
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return item.getType();
    }

    public void setState(int state) {
        this.state = state;
    }
}
