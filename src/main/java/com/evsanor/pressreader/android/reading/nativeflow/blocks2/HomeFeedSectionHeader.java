/*
 * A label entry whose text is a home-feed section's title; it keeps the section for later lookup
 * and reports type 10 instead of the label type 1.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;

public class HomeFeedSectionHeader extends LabelItem {

    private final HomeFeedSection feedSection;

    public HomeFeedSectionHeader(HomeFeedSection feedSection) {
        super(feedSection.getTitle());
        this.feedSection = feedSection;
    }

    public HomeFeedSection getFeedSection() {
        return feedSection;
    }

    @Override
    public int getType() {
        return 10;
    }
}
