package com.evsanor.pressreader.android.reading.nativeflow.markers

import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

/**
 * The constructor is private, so type is always 0, 1, 3, 4, 5 or 6. Types 1 and 5 never carry a
 * collection; the others always do.
 */
class CollectionAction private constructor(val type: Int, val collection: Collection? = null) {
    companion object Factory {
        @JvmStatic
        fun createType0(collection: Collection): CollectionAction {
            return CollectionAction(0,collection)
        }

        @JvmStatic
        fun createType1():CollectionAction{
            return CollectionAction(1)
        }

        @JvmStatic
        fun createType3(collection: Collection):CollectionAction {
            return CollectionAction(3,collection)
        }

        @JvmStatic
        fun createType4(collection: Collection):CollectionAction {
            return CollectionAction(4,collection)
        }

        @JvmStatic
        fun createType5():CollectionAction {
            return CollectionAction(5)
        }

        @JvmStatic
        fun createType6(collection: Collection):CollectionAction {
            return CollectionAction(6,collection)
        }

    }}
