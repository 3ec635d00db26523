/*
 * Fetches interest tags from the personalization API and turns each response into a list of
 * Interest objects. The recommendation, user-tag and search calls each build an ApiRequest, run it
 * as a Single, and map the JSON body through parseInterests. parseInterests keeps only the items
 * that Interest.fromJson accepts. Recommendations and search send options.index as their limit. A
 * body that is not in the expected shape (an object for recommend and search, an array for user
 * tags) maps to an empty list.
 */
package com.evsanor.pressreader.android.core.catalog2

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.evsanor.pressreader.android.json.JsonHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.core.net.ApiRequest
import io.reactivex.Single

class InterestRepository(private val options: PageIndex) {

    /**
     * Starts a recommendation request with no displayed interests, so only the selected ones are
     * sent to steer the result.
     */
    fun getRecommendedInterests(service: Service, selectedInterestIds: List<Interest>)
            : Single<List<Interest>> {

        return fetchRecommendations(service, ArrayList(), selectedInterestIds)
    }

    fun fetchRecommendations(service: Service,
                             displayedInterests: List<Interest>,
                             selectedInterests: List<Interest>): Single<List<Interest>> {

        // Only ids go to the server: the body carries the selected and displayed ids as two
        // arrays, with options.index as the limit.
        val selectedIds = selectedInterests.map { it.id }
        val displayedIds = displayedInterests.map { it.id }

        return ApiRequest(service, "personalization/v1/tags/recommend")
                .setJsonBody(JsonHelper.JsonObjectBuilder()
                        .addNumber("limit", options.index)
                        .addArray("selectedTags", selectedIds)
                        .addArray("displayedTags", displayedIds)
                        .build())
                .post()
                .map { json: JsonElement ->
                    val interests = mutableListOf<Interest>()
                    // A body that is not an object, or has no recommendedTags key, leaves the
                    // returned list empty.
                    if (json.isJsonObject) {
                        val jsonObject = json.asJsonObject
                        if (jsonObject.has("recommendedTags")) {
                            val jsonArray = jsonObject["recommendedTags"].asJsonArray
                            parseInterests(jsonArray, interests)
                        }
                    }
                    interests
                }
    }

    /**
     * The token goes to setAccessToken as given and is null by default. The result is parsed only
     * when the body is a bare JSON array.
     */
    fun getUserInterests(service: Service, token: String? = null): Single<List<Interest>> {

        return ApiRequest(service, "personalization/v1/user/tags")
                .setAccessToken(token)
                .get()
                .map { json ->
                    val interests = mutableListOf<Interest>()
                    if (json.isJsonArray) {
                        val jsonArray = json.asJsonArray
                        parseInterests(jsonArray, interests)
                    }
                    interests
                }
    }

    fun searchInterests(service: Service, query: String, offset: Int): Single<List<Interest>> {

        // Every parameter travels in the query string, so offset and the options.index limit are
        // sent as decimal text.
        return ApiRequest(service, "personalization/v1/tags/search")
                .addQueryParam("query", query)
                .addQueryParam("offset", offset.toString())
                .addQueryParam("limit", options.index.toString())
                .get()
                .map { json: JsonElement ->
                    val interests = mutableListOf<Interest>()
                    if (json.isJsonObject) {
                        val jsonObject = json.asJsonObject
                        // An explicit JSON null under items is treated as no results and never
                        // reaches asJsonArray.
                        if (jsonObject.has("items") && !jsonObject["items"].isJsonNull) {
                            val jsonArray = jsonObject["items"].asJsonArray
                            parseInterests(jsonArray, interests)
                        }
                    }
                    interests
                }
    }

    /**
     * Appends into the caller's list in array order. Entries that are not objects, or that
     * fromJson rejects (id not positive or no displayName), are skipped without error.
     */
    private fun parseInterests(array: JsonArray, out: MutableList<Interest>) {
        for (item in array) {
            if (item.isJsonObject) {
                val interest = Interest.fromJson(item.asJsonObject)
                interest?.let { out.add(it) }
            }
        }
    }
}
