/*
 * Adapts a library book to Issue: the newspaper id is the book's cid, the date is the epoch, and
 * date strings are empty.
 */
package com.evsanor.pressreader.android.core.mylibrary.book

import com.evsanor.pressreader.android.core.article.Issue
import java.util.Date
import java.util.Locale

class BookIssue(private val bookItem: MyLibraryBookItem) : Issue() {

    override fun getNewspaperId() = bookItem.cid
    override fun getDate() = Date(0)
    override fun getDateString() = ""
    override fun formatDate(format: String, tz: Locale) = ""
}
