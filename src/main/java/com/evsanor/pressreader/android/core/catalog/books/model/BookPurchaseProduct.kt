/*
 * Holds one purchase offer for a book; every property is required and has no default, and only
 * currency is nullable.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookPurchaseProduct(
    val type: String,
    val title: String,
    val token: String,
    val currency: String?,
    val price: Float,
    val formattedPrice: String,
    val discount: Float,
    val formattedDiscount: String,
    val total: String,
    val formattedTotal: String,
    val productId: String,
    val autoRenewEnabled: Boolean,
)
