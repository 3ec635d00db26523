/*
 * Row that only wraps a blocks2 item and reports its id and type unchanged.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

public class PlainItem extends ListItem {
    public PlainItem(com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem item) {
        super(item);
    }
}
