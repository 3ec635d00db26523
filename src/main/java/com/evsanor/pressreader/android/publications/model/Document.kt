/*
 * Models the document JSON that Moshi reads and writes through generated adapters. A document
 * nests a Thumbnail and Formats, each Format holds Pages, and each Page holds Elements with a url,
 * a type and Areas. Fields with defaults may be missing from the JSON. id is typed Any, so Moshi
 * keeps it as the plain value it reads; for example, a number becomes a Double.
 */
package com.evsanor.pressreader.android.publications.model

import com.squareup.moshi.JsonClass

/**
 * A document in the catalog (catalog/v1/documents/{id}): its formats carry the downloadable
 * content and the pages with their link elements.
 */
@JsonClass(generateAdapter = true)
data class Document(
    val id: Any,
    val title: String,
    val language: String? = null,
    val readingDirection: String? = null,
    val ownerId: Int? = null,
    val thumbnail: Thumbnail? = null,
    val formats: List<Format>? = null,
) {
    /**
     * width and height become 0 when they are missing or null in the JSON.
     */
    @JsonClass(generateAdapter = true)
    data class Thumbnail(
        val imageId: String? = null,
        val width: Int = 0,
        val height: Int = 0,
    )

    @JsonClass(generateAdapter = true)
    data class Format(
        val contentType: String? = null,
        val contentId: String? = null,
        val contentLength: Int? = null,
        val pages: List<Page>? = null,
    ) {
        /**
         * pageNumber, width and height have no default, so a page that lacks any of them fails to
         * parse.
         */
        @JsonClass(generateAdapter = true)
        data class Page(
            val pageNumber: Int,
            val width: Int,
            val height: Int,
            val imageId: String? = null,
            val elements: List<Element>? = null,
        )

        /**
         * All three fields are required. An element without areas fails to parse instead of
         * getting an empty list.
         */
        @JsonClass(generateAdapter = true)
        data class Element(
            val url: String,
            val type: String,
            val areas: List<Area>,
        )

        /**
         * All four values are required doubles, so a missing one fails the whole document.
         */
        @JsonClass(generateAdapter = true)
        data class Area(
            val x: Double,
            val y: Double,
            val width: Double,
            val height: Double,
        )
    }
}
