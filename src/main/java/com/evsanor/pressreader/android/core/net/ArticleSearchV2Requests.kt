/*
 * Builds the v2 search request from a SearchQuery and returns the JSON reply as a Single. Fixed
 * parameters for document type, searched fields, extra fields and a 200-character short text come
 * first. Optional author, language, country and hide-similar filters follow, each only when
 * non-empty. Paging uses a caller-supplied continuation token and limit rather than a row offset,
 * and no service is handed to ApiRequest.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.search.SearchQuery
import io.reactivex.Single

object ArticleSearchV2Requests {
    @JvmStatic
    fun searchArticlesV2(params: SearchQuery, limit: Int, continuationToken: Int, sorting: SortOrder): Single<JsonElement> {
        val request = ApiRequest(baseUrl = ResourceCategory.onlineView.getBaseUrl(AppContainer.peekInstance().account.currentService), resourcePath = "v2/search")
            .addQueryParam("Query", params.getQuery())
            .addQueryParam("DocumentsType", "1")
            .addQueryParam("ArticleSearchFields", "All")
            .addQueryParam("AdditionalFields", "All")
            .addQueryParam("ShortTextLength", 200.toString())

        if (params.getString("author").isNotEmpty()) {
            request.addQueryParam("Author", params.getString("author"))
        }
        val lang = params.getString("languages")
        // As in the first search request, the literal text "null" counts as no language filter.
        if (lang.isNotEmpty() && lang != "null") {
            request.addQueryParam("Languages", lang)
        }
        if (params.getString("countries").isNotEmpty()) {
            request.addQueryParam("Countries", params.getString("countries"))
        }
        // Period, defaulting to "AllTime", is sent only when both dates are empty. Otherwise the
        // start and stop values go out as StartDate and EndDate.
        if (params.getString("start").isEmpty() && params.getString("stop").isEmpty()) {
            request.addQueryParam("Period", params.getStringOr("date", "AllTime"))
        } else {
            request
                .addQueryParam("StartDate", params.getString("start"))
                .addQueryParam("EndDate", params.getString("stop"))
        }
        if (params.getString("hideSimilar").isNotEmpty()) {
            request.addQueryParam("HideSame", params.getString("hideSimilar"))
        }

        // ContinuationToken is passed through unchanged from the caller. Limit caps how many
        // results one call returns.
        return request
            .addQueryParam("SortOrder", if (sorting == SortOrder.Relevance) "Relevance" else "Date")
            .addQueryParam("ContinuationToken", continuationToken.toString())
            .addQueryParam("Limit", limit.toString())
            .get2()
    }
}
