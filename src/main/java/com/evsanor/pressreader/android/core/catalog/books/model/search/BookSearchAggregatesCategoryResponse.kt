/*
 * Pairs a category aggregate's id and count with the category node it describes.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesCategoryResponse(
    val id: Int,
    val count: Int,
    val data: BookSearchAggregatesCategoryDataResponse,
)
