package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

/**
 * The user's active book licences, as the licences endpoint wraps them.
 */
@JsonClass(generateAdapter = true)
data class BooksLicenses(val items: List<BookActiveLicense>)
