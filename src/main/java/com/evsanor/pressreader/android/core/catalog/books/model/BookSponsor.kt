/*
 * Holds a book sponsor's id and name; Moshi generates its JSON adapter.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSponsor(val id: String, val name: String)
