/*
 * Sets the options for the language aggregate: an optional include list, a sort key and an expand
 * flag, named for both Gson and Moshi.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesLanguage(
    @SerializedName("include")
    val include: List<String>?,
    @SerializedName("sort")
    val sort: String,
    @SerializedName("expand")
    val expand: Boolean
)
