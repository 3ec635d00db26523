/*
 * Builds the body for a book search aggregates request with optional language and category parts.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesRequest(
    @SerializedName("language")
    val language: BookSearchAggregatesLanguage? = null,
    @SerializedName("category")
    val category: BookSearchAggregatesCategory? = null
) {

    companion object {
        /**
         * For example, create() gives both parts sort "alpha" and expand true, and passes parentId
         * as the category's last argument; here parentId is null and the category's first argument
         * is also null.
         */
        fun create(
            sort: String = "alpha",
            parentId: Int? = null
        ): BookSearchAggregatesRequest {
            val category = BookSearchAggregatesCategory(null, sort, true, parentId)
            val language = BookSearchAggregatesLanguage(include = null, sort = sort, expand = true)
            return BookSearchAggregatesRequest(language = language, category = category)
        }
    }
}
