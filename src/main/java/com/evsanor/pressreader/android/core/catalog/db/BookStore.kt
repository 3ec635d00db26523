/*
 * Deletes the rows of the books table whose cid matches, logging and swallowing any exception.
 */
package com.evsanor.pressreader.android.core.catalog.db

import com.evsanor.pressreader.android.core.DatabaseHelper

class BookStore(private val databaseHelper: DatabaseHelper) : DatabaseTable() {
    fun deleteBooks(cid: String) {
        val db = databaseHelper.database
        if(db != null) {
            try {
                // cid is bound as an argument, so it needs no escaping.
                db.delete("books", "cid=?", arrayOf(cid))
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    companion object
}
