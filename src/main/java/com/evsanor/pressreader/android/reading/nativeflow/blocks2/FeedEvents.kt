/*
 * Open base list item of type 1, tagged with a collection type, with a null token and an item id
 * taken from hashCode(). NewspaperItem extends it and overrides only the type.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

open class FeedEvents(val collectionType: CollectionType) : ListItem {
    enum class CollectionType {
        NEWSPAPER,
        RSS,
        DOWNLOADED,
        BOOKMARKS,
        HEADER,
        INTERESTS,
        SEARCH_PUBLICATIONS,
        SEARCH_INTERESTS,
        SEARCH_STORIES,
        SEARCH_BOOKS
    }

    override fun getItemId(): Long {
        return hashCode().toLong()
    }

    override fun getToken(): String? {
        return null
    }

    override fun getType(): Int {
        return 1
    }
}
