/*
 * A Gson body pairing a required continuation token with a size; both fields are private and
 * non-null.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.google.gson.annotations.SerializedName

data class BookSearchContinuationRequestBody(
    @SerializedName("continuationToken")
    private val continuationToken: String,

    @SerializedName("size")
    private val size: Int
)
