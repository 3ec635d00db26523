/*
 * Loading indicator entry, list type 5, with id 0.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

public class LoadingItem implements ListItem {

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public long getItemId() {
        return 0;
    }
}
