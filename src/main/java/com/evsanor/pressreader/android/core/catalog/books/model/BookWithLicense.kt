/*
 * Pairs a book with its optional license; Moshi generates the JSON adapter.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookWithLicense(val book: Book, val license: License?)
