/*
 * Carries category aggregation options for book search. Gson binds each field to its annotated
 * JSON name, and BookSearchAggregatesCategoryJsonAdapter reads and writes it for Moshi. Only
 * parentId has a default.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesCategory(
    @field:SerializedName("include") val include: List<Int>?,
    @field:SerializedName("sort") val sort: String,
    @field:SerializedName("expand") val expand: Boolean,
    @field:SerializedName("parentId") val parentId: Int? = null,
)
