/*
 * Holds one page of books with metadata and a continuation token; itemsOrEmpty turns null items
 * into an empty list.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookPagedResult(
    val items: List<Book>? = null,
    val meta: PagedResultMetadata? = null,
    val continuationToken: String? = null,
) {
    val itemsOrEmpty: List<Book>
        get() = items ?: listOf()
}
