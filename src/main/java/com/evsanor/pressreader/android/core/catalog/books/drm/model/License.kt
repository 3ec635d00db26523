/*
 * Holds a license's id, keys, links, user and rights, read from JSON.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class License(
    val id: String,
    val encryption: Encryption,
    val links: List<Links>,
    val user: User,
    val rights: Rights
) : Serializable {
    /**
     * The first link whose rel is "publication" supplies the href; when no link matches, the
     * result is an empty string.
     */
    val publicationHref: String
        get() = (links.find { it.rel == "publication" })?.href ?: ""
}
