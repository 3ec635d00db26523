package com.evsanor.pressreader.android.publications.model

/**
 * An entry of the featured lists (catalog/v1/featured, catalog/v1/featured/hotspot). The JSON
 * "type" tells the kind ("Publication" or "Document", see MoshiProvider); "data" holds it.
 */
sealed class FeaturedContent {

    data class FeaturedContentPublication(val data: Publication) : FeaturedContent() {
        data class Publication(val cid: String? = null)
    }

    data class FeaturedContentDocument(val data: Document) : FeaturedContent()
}

/**
 * The featured (recommended) publications of a service.
 */
data class FeaturedContentRecommendedResponse(
    val items: List<FeaturedContent.FeaturedContentPublication> = emptyList()
)

/**
 * The featured publications and documents of the hot spot the device is in.
 */
data class FeaturedContentHotSpotResponse(val items: List<FeaturedContent>? = null)

fun Document.toFeaturedDocument(): FeaturedContent.FeaturedContentDocument =
    FeaturedContent.FeaturedContentDocument(this)
