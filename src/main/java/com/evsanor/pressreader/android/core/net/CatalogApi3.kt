/*
 * Thin wrappers around JSON catalog and user endpoints, each built with ApiRequest and returned as
 * a Single. Some calls hand back the raw JsonElement, while others map it into an IssueRecord
 * list, a UserSummary or a Gson-built ImageInfo. Only the latest-read-issues call switches to the
 * computation scheduler before parsing; the other mapped calls run their mapping on whichever
 * thread emits the response.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.ImageInfo
import com.evsanor.pressreader.android.core.catalog.IssueRecord
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.social.UserSummary
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale

object CatalogApi3 {

    @JvmStatic
    fun getLatestReadIssues(service: Service): Single<List<IssueRecord>> {
        return ApiRequest(service, "user/getlatestreadissues")
            .get()
            .observeOn(Schedulers.computation())
            .map { r -> parseLatestReadIssues(service, r) }
    }

    private fun parseLatestReadIssues(service: Service, result: JsonElement?): List<IssueRecord> {
        val issues = mutableListOf<IssueRecord>()
        // A null or non-array result yields an empty list rather than an error.
        if (result != null && result.isJsonArray) {
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
            result.asJsonArray?.let { arr ->
                for (i in 0 until arr.size()) {
                    val jsonItem = arr[i].asJsonObject
                    val item = IssueRecord()
                    try {
                        item.issueName = jsonItem.getAsJsonPrimitive("cid").asString
                        // Gson returns null for an absent key, so isJsonNull would throw here and
                        // the catch skips that entry. An explicit JSON null only leaves the field
                        // unset.
                        if (!jsonItem["w"].isJsonNull)
                            item.pageCount = jsonItem.getAsJsonPrimitive("w").asInt
                        if (!jsonItem["h"].isJsonNull)
                            item.issueNumber = jsonItem.getAsJsonPrimitive("h").asInt
                        if (!jsonItem["d"].isJsonNull) {
                            val dateString = jsonItem.getAsJsonPrimitive("d").asString
                            // Dashes are stripped so that both yyyy-MM-dd and yyyyMMdd text parse
                            // with the single yyyyMMdd pattern.
                            item.issueDate = dateFormat.parse(dateString.replace("-", ""))
                        }
                        item.issueSize = service.id
                    } catch (e: Throwable) {
                        // Malformed entries are logged and skipped
                        Logger.error("CatalogService", e)
                        continue
                    }
                    issues.add(item)
                }
            }
        }
        return issues
    }

    @JvmStatic
    fun getPublicationOwner(service: Service, cid: String): Single<UserSummary> {
        return ApiRequest(service, "catalog/publications/$cid/owner")
            .get()
            .map { r -> toUserProfile(r) }
    }

    private fun toUserProfile(result: JsonElement): UserSummary {
        return UserSummary(result)
    }

    @JvmStatic
    fun getNavigationPath(service: Service?, path: String?): Single<JsonElement> =
        ApiRequest(service, "catalog/navigationpath")
            .addQueryParam("prefer", "Category")
            .addQueryParam("pathUri", path)
            .get()


    @JvmStatic
    fun getMastheads(service: Service?, cid: String): Single<ImageInfo> {
        return ApiRequest(service, "catalog/publications/$cid/mastheads")
            .get()
            .map { r -> parseMastheadInfo(r) }
    }

    private fun parseMastheadInfo(result: JsonElement?): ImageInfo? {
        val parser = Gson()
        // Gson fills ImageInfo by matching JSON member names to its fields.
        return parser.fromJson(result, ImageInfo::class.java)
    }

    @JvmStatic
    fun resolvePublication(service: Service?, country: String?, publication: String?): Single<JsonElement> =
        ApiRequest(service, "client/route/publication/ResolveByCountryAndPublicationName")
            .addQueryParam("country", country)
            .addQueryParam("publication", publication)
            .get()
}
