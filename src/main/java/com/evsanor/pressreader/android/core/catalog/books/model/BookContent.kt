/*
 * Serializable record of a content id, type and size, all optional and null by default, with a
 * Moshi-generated adapter.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class BookContent(
    val contentId: String? = null,
    val contentType: String? = null,
    val size: Long? = null,
) : Serializable
