/*
 * Plain text list entry, list type Integer.MAX_VALUE - 1.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

public class TextItem implements ListItem {

    private String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getType() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public long getItemId() {
        // Per-instance id, because hashCode is not overridden.
        return hashCode();
    }

    @Override
    public String getToken() {
        return null;
    }
}
