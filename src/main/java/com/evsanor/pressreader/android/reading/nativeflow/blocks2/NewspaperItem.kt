/*
 * Feed entry for one newspaper that keeps the collection type, null token and item id of
 * FeedEvents but reports type 15.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import java.util.Date

class NewspaperItem(
    collectionType: FeedEvents.CollectionType,
    val title: String,
    val cid: String,
    val latestIssueDate: Date,
    val highlighted: Boolean,
) : FeedEvents(collectionType) {
    override fun getType(): Int {
        return 15
    }
}
