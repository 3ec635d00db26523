/*
 * Event that exposes one library item to whoever receives it.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem

class MyLibraryItemEvent(val item: MyLibraryItem)
