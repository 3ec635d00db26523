/*
 * Access state for a book, mapped by Moshi; available defaults to false and is the only mutable
 * field.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookAccessStatus(
    var available: Boolean? = false,
    val startDate: String? = null,
    val expiryDate: String? = null,
    val bookProduct: BookProduct? = null,
    val bookSponsor: BookSponsor? = null
)
