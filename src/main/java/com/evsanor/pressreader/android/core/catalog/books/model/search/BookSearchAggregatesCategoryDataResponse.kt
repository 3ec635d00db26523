/*
 * Describes one category node by id, slug and name, with an optional parent node of the same type
 * that forms a chain.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesCategoryDataResponse(
    val id: Int,
    val slug: String,
    val name: String,
    val parent: BookSearchAggregatesCategoryDataResponse? = null,
)
