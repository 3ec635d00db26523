/*
 * Searches the publication catalog and turns the response into Publication objects.
 * searchPublications sends the query, paging values and an orderBy expression from
 * getSortingParameter. It then hands the items array to parsePublications, which runs each element
 * through parsePublicationFromRecommender. That function relies on parseIssue to read the latest
 * issue's date. Any element that lacks a required field or fails to parse is dropped, so a
 * returned page can be shorter than the limit requested.
 */
package com.evsanor.pressreader.android.core.catalog2

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.models.Issue
import com.evsanor.pressreader.android.core.models.Publication
import com.evsanor.pressreader.android.core.net.ApiRequest
import io.reactivex.Single
import java.text.SimpleDateFormat
import java.util.Locale

class PublicationRepository(private val options: PageIndex) {

    companion object {
        /**
         * SimpleDateFormat keeps mutable parse state, so parseIssue locks on this single shared
         * instance around each parse. The trailing Z is matched as literal text.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    }

    /**
     * Each value maps to exactly one orderBy expression in getSortingParameter. Because that when
     * is an exhaustive expression, a new value will not compile until it gets a branch there.
     */
    enum class SortOrder {
        Relevance,
        Alphabet,
        PublishingDate,
    }

    fun searchPublications(service: Service,
                           query: String,
                           offset: Int,
                           sorting: SortOrder): Single<List<Publication>> {

        return ApiRequest(service, "catalog/publications")
                .addQueryParam("q", query)
                .addQueryParam("offset", offset.toString())
                .addQueryParam("limit", options.index.toString())
                .addQueryParam("orderBy", getSortingParameter(sorting))
                .get()
                .map { json: JsonElement ->
                    if (json.isJsonObject) {
                        // An object body is read from its items array; a body of any other type
                        // falls through to an empty list.
                        val jsonObject = json.asJsonObject
                        return@map parsePublications(jsonObject, "items") { parsePublicationFromRecommender(it) }
                    }
                    listOf<Publication>()
                }
    }

    private fun getSortingParameter(order: SortOrder) = when (order) {
        SortOrder.Relevance -> "searchrank desc"
        SortOrder.Alphabet -> "name asc"
        SortOrder.PublishingDate -> "latestIssueDate desc"
    }

    /**
     * Returns an empty list when json is null, is not an object, lacks key, or holds something
     * other than an array under key.
     */
    @Suppress("SameParameterValue")
    private fun parsePublications(json: JsonElement?, key: String, parse: (JsonObject) -> Publication?): List<Publication> {

        if (json != null && json.isJsonObject) {
            val obj = json.asJsonObject
            if (obj.has(key)) {
                val array = obj[key]
                if (array.isJsonArray) {
                    return parsePublicationArray(array.asJsonArray, parse)
                }
            }
        }

        return emptyList()
    }

    /**
     * Keeps array order. Elements that are not objects, or for which parse returns null, are
     * skipped.
     */
    private fun parsePublicationArray(array: JsonArray, parse: (JsonObject) -> Publication?): List<Publication> {

        val all = mutableListOf<Publication>()
        for (item in array) {
            if (item.isJsonObject) {
                val publication = parse(item.asJsonObject)
                if (publication != null) {
                    all.add(publication)
                }
            }
        }
        return all
    }

    /**
     * id, name, cid, slug and latestIssue must all be present, or the result is null. isFree is
     * not checked up front; if it is missing or has the wrong type, the read throws inside the try
     * and also yields null.
     */
    private fun parsePublicationFromRecommender(json: JsonObject): Publication? {

        val id = json.get("id")
        val name = json.get("name")
        val cid = json.get("cid")
        val slug = json.get("slug")
        val latestIssue = json.get("latestIssue")
        val isFree = json.get("isFree")

        if (id == null || name == null || cid == null || slug == null || latestIssue == null) {
            return null
        }

        try {
            // Only the issue date is taken from latestIssue. A latestIssue that is not an object,
            // or one that parseIssue rejects, gives null.
            if (latestIssue.isJsonObject) {
                val issue = parseIssue(latestIssue.asJsonObject)
                if (issue != null) {
                    return Publication(id.asInt,
                            name.asString,
                            cid.asString,
                            slug.asString,
                            issue.date,
                            isFree.asBoolean)
                }
            }
        } catch (ex: Exception) {

        }
        return null
    }

    /**
     * A missing field, a wrong type, or an issueDate that does not match DATE_FORMAT throws here
     * and is caught, so the method returns null.
     */
    private fun parseIssue(issueElement: JsonObject): Issue? {

        try {
            val id = issueElement.get("id")
            val cid = issueElement.get("cid")
            val issueDate = issueElement.get("issueDate")
            val date = synchronized(DATE_FORMAT) { DATE_FORMAT.parse(issueDate.asString) }
            return Issue(id.asInt, cid.asString, date)
        } catch (ex: Exception) {

        }
        return null
    }
}
