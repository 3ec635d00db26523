/*
 * Describes a collection UI event as an integer type code and an optional collection; instances
 * can only be made through the Factory methods.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers

import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

class CollectionAction private constructor(val type: Int, val collection: Collection? = null) {
    /**
     * Codes used are 0, 1 and 3 to 6. headerClicked and selectionChanged pass no collection, so
     * collection is null for codes 1 and 5.
     */
    companion object Factory {
        @JvmStatic
        fun swipeActionClicked(collection: Collection): CollectionAction {
            return CollectionAction(0,collection)
        }

        @JvmStatic
        fun headerClicked():CollectionAction{
            return CollectionAction(1)
        }

        @JvmStatic
        fun groupButtonClicked(collection: Collection):CollectionAction {
            return CollectionAction(3,collection)
        }

        @JvmStatic
        fun actionClicked(collection: Collection):CollectionAction {
            return CollectionAction(4,collection)
        }

        @JvmStatic
        fun selectionChanged():CollectionAction {
            return CollectionAction(5)
        }

        @JvmStatic
        fun createType6(collection: Collection):CollectionAction {
            return CollectionAction(6,collection)
        }

    }}
