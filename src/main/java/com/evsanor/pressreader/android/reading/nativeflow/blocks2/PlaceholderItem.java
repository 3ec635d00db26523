package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

public final class PlaceholderItem implements ListItem {

    /**
     * The id follows hashCode, so it is tied to the instance rather than its content.
     */
    @Override
    public long getItemId() {
        return hashCode();
    }

    @Override
    public int getType() {
        return 17;
    }

    @Override
    public String getToken() {
        return null;
    }
}
