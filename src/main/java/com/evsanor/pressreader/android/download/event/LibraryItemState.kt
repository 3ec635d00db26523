/*
 * Plain holder pairing a library item with a sample flag.
 */
package com.evsanor.pressreader.android.download.event

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem

class LibraryItemState(
        val item: MyLibraryItem,
        val sample: Boolean)
