/*
 * Wraps a MyLibraryItem as a BaseEntry, passing the item's cid to BaseEntry's constructor.
 */
package com.evsanor.pressreader.android.mylibrary

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem

class LibraryItemEntry(val item: MyLibraryItem): BaseEntry( item.cid )
