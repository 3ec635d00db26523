/*
 * Event carrying the library item whose book download has completed.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem

data class BookDownloadComplete(private val myLibraryItem: MyLibraryItem)
