/*
 * Fetches one page of a publication feed collection, "latest-news" unless another id is given,
 * asking for 18 items per call. It passes the caller's token and the app id as query parameters.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.Service
import io.reactivex.Single

class FeedRequests {
    fun getFeed(service: Service, token: String?, collectionId: String = "latest-news"): Single<JsonElement> {
        return ApiRequest(service, "v1/publications/feed/$collectionId")
                .addQueryParam("token", token)
                .addQueryParam("limit", "18")
                .addQueryParam("articleFields", AppIdProvider.getAppId().toString())
                .get2()
    }
}
