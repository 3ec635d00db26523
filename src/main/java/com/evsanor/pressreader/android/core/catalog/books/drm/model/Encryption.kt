/*
 * Pairs the content key with the user key, read from the JSON members "content_key" and
 * "user_key".
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Encryption(
    @Json(name = "content_key")
    val contentKey: ContentKey,
    @Json(name = "user_key")
    val userKey: UserKey
)
