/*
 * Holds a required id and an optional context, whose JSON key is a long URL-style name.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
        @Json(name = "id") val id: String,
        @Json(name = "https://www.pressreader.com/lcp/user/context") val context: String?
)
