/*
 * Holds a home-feed section as a list entry of type 11 that has no token.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;

public class HomeFeedSectionItem implements ListItem {

    private final HomeFeedSection feedSection;

    public HomeFeedSectionItem(HomeFeedSection feedSection) {
        this.feedSection = feedSection;
    }

    public HomeFeedSection getFeedSection() {
        return feedSection;
    }

    @Override
    public long getItemId() {
        // hashCode is not overridden here, so the id follows this object. Two items that wrap the
        // same section can get different ids.
        return hashCode();
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public int getType() {
        return 11;
    }
}
