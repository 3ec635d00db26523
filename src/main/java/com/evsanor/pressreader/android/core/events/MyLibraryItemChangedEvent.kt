package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem

/**
 * A change to one library item; listeners refresh what they show for it.
 */
class MyLibraryItemChangedEvent(val item: MyLibraryItem, val event: ItemChangeType) {
    enum class ItemChangeType
}
