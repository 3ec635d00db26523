/*
 * Clears the cached book catalog: clearBooks removes every row from seven book-related tables.
 */
package com.evsanor.pressreader.android.core.catalog.db

import com.evsanor.pressreader.android.core.DatabaseHelper
import com.evsanor.pressreader.android.core.catalog.books.model.PagedResultMetadata
import com.evsanor.pressreader.android.core.utils.MoshiHolder
import com.squareup.moshi.JsonAdapter

class BookCatalogCache(private val databaseHelper: DatabaseHelper) : DatabaseTable() {
    private val metadataAdapter: JsonAdapter<PagedResultMetadata> = MoshiHolder.moshi.adapter(PagedResultMetadata::class.java)

    /**
     * Each delete runs on its own with no transaction around them, so an exception partway through
     * leaves the later tables filled. A null where clause deletes all rows.
     */
    fun clearBooks() {
        databaseHelper.database.delete("books_catalog", null, null)
        databaseHelper.database.delete("book_entity", null, null)
        databaseHelper.database.delete("book_series", null, null)
        databaseHelper.database.delete("book_entity_category", null, null)
        databaseHelper.database.delete("book_entity_contributor", null, null)
        databaseHelper.database.delete("book_entity_content", null, null)
        databaseHelper.database.delete("book_entity_reference", null, null)
    }

    companion object
}
