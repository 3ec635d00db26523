/*
 * Describes one book's active license; all six fields are non-null and have no defaults.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookActiveLicense(
    val bookId: String,
    val product: BookProduct,
    val startDate: String,
    val expiryDate: String,
    val sponsor: BookSponsor,
    val orderId: String
)
