/*
 * Fetches catalog data for a service through ApiRequest GET calls on the io scheduler. The Gson
 * tree each call returns is written back to JSON text and read by a Moshi adapter. Any non-object
 * reply fails the Single with an IOException. The hotspot call skips parsing and returns the tree
 * as received. Optional query parameters are added only when non-null.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.publications.model.FeaturedContentRecommendedResponse
import com.squareup.moshi.JsonAdapter
import io.reactivex.Single
import java.io.IOException

class FeaturedContentApi  {

    private fun parseDocument(adapter: JsonAdapter<Document>, result: JsonElement): Document? {
        // Only a JSON object is accepted; arrays, primitives and null fail with IOException.
        if (!result.isJsonObject) throw IOException("Invalid non-JSON response")
        // May return null, and RxJava map fails the Single with a NullPointerException when that
        // happens.
        return adapter.fromJson(result.toString())
    }

    /**
     * The id goes straight into the path, so id 42 requests catalog/v1/documents/42. A 404 fails
     * with a JsonException, because not-found-as-empty is left off.
     */
    fun getDocument(requestedService: Service, id: Int): Single<Document> {
        return ApiRequest(requestedService, "catalog/v1/documents/$id")
            .let { request ->
                MoshiProvider.moshi.adapter(Document::class.java)
                    .let { adapter ->
                        request.get2()
                            .map { result -> parseDocument(adapter, result) }
                    }
            }
    }

    /**
     * With the defaults, only limit=100 is sent; offset 20 gives offset=20&limit=100. Passing null
     * for limit leaves it out. A blank body reaches the caller as JsonNull.
     */
    fun getFeaturedHotspot(
        requestedService: Service,
        offset: Int? = null,
        limit: Int? = 100,
    ): Single<JsonElement> {
        // Returns the raw JSON without parsing it into a model.
        return ApiRequest(requestedService,"catalog/v1/featured/hotspot")
            .apply {
                offset?.let { addQueryParam("offset", it.toString()) }
                limit?.let { addQueryParam("limit", it.toString()) }
            }
            .get2()
    }


    /**
     * Same object check and null outcome as parseDocument. The adapter is built once per
     * getFeaturedContent call and then reused for its reply.
     */
    private fun parseFeaturedResponse(adapter: JsonAdapter<FeaturedContentRecommendedResponse>, result: JsonElement): FeaturedContentRecommendedResponse? {
        if (!result.isJsonObject) throw IOException("Invalid non-JSON response")
        return adapter.fromJson(result.toString())
    }

    /**
     * excludeHotspotItems is sent as its integer text only when given; for example, 1 gives
     * excludeHotspotItems=1.
     */
    fun getFeaturedContent(
        requestedService: Service,
        offset: Int? = null,
        limit: Int? = 100,
        excludeHotspotItems: Int? = null
    ): Single<FeaturedContentRecommendedResponse> {
        // Nothing is sent until the Single is subscribed. The service's access token is then
        // looked up and appended after these parameters.
        return ApiRequest(requestedService,"catalog/v1/featured")
            .apply {
                offset?.let { addQueryParam("offset", it.toString()) }
                limit?.let { addQueryParam("limit", it.toString()) }
                excludeHotspotItems?.let { addQueryParam("excludeHotspotItems", it.toString()) }
            }
            .let { request ->

                MoshiProvider.moshi.adapter(FeaturedContentRecommendedResponse::class.java)
                    .let { adapter ->

                        request.get2()
                            .map { result -> parseFeaturedResponse(adapter, result) }
                    }
            }
    }

}
