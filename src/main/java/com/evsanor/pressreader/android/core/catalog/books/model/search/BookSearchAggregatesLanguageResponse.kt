/*
 * Holds one language aggregate entry: a string id, a count and the decoded language data.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesLanguageResponse(
    val id: String,
    val count: Int,
    val data: BookSearchAggregatesLanguageDataResponse,
)
