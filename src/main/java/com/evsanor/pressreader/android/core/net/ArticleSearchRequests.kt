/*
 * Builds the article search GET request from a SearchQuery and returns the server's JSON reply as
 * a Single. searchArticles fixes the order to relevance and delegates to searchArticlesSorted.
 * That method starts from the search text and search scope, adds each optional filter only when
 * the query holds a non-empty value, and chooses either a named date range or explicit start and
 * stop dates. It then appends ordering and paging parameters before sending.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.search.SearchQuery
import io.reactivex.Single

object ArticleSearchRequests {
    @JvmStatic
    fun searchArticles(params: SearchQuery, pageSize: Int, lastPage: Int): Single<JsonElement> =
        searchArticlesSorted(params, pageSize, lastPage, SortOrder.Relevance)

    @JvmStatic
    fun searchArticlesSorted(params: SearchQuery, pageSize: Int, lastPage: Int, sorting: SortOrder): Single<JsonElement> {
        // The service goes along so its access token does: the server keeps the account's searches as its search history.
        val request = ApiRequest(baseUrl = ResourceCategory.onlineView.getBaseUrl(AppContainer.peekInstance().account.currentService),
                service = AppContainer.peekInstance().account.currentService,
                resourcePath = "search/GetArticles")
                .addQueryParam("SearchText", params.query)
                .addQueryParam("SearchIn", params.getStringOr("in", "ALL"))

        if (!params.getString("author").isNullOrEmpty()) {
            request.addQueryParam("searchAuthor", params.getString("author"))
        }
        // The literal text "null" is skipped as well as an empty value, so a stringified missing
        // value never goes out as a language filter.
        val lang = params.getString("languages")
        if (!lang.isNullOrEmpty() && lang != "null") {
            request.addQueryParam("Languages", lang)
        }
        if (!params.getString("newspapers").isNullOrEmpty()) {
            request.addQueryParam("Newspapers", params.getString("newspapers"))
        }
        if (!params.getString("countries").isNullOrEmpty()) {
            request.addQueryParam("Countries", params.getString("countries"))
        }
        // Explicit dates take precedence: Range, defaulting to "Anytime", is sent only when both
        // start and stop are empty. If either is set, both StartDate and StopDate are added.
        if (params.getString("start").isNullOrEmpty() && params.getString("stop").isNullOrEmpty()) {
            request.addQueryParam("Range", params.getStringOr("date", "Anytime"))
        } else {
            request
                    .addQueryParam("StartDate", params.getString("start"))
                    .addQueryParam("StopDate", params.getString("stop"))
        }
        if (!params.getString("hideSimilar").isNullOrEmpty()) {
            request.addQueryParam("HideSame", params.getString("hideSimilar"))
        }
        if (!params.getString("hideSnippets").isNullOrEmpty()) {
            request.addQueryParam("HideSnippets", params.getString("hideSnippets"))
        }
        // RowNumber is the offset of the first row wanted: pageSize 20 and lastPage 3 give 60, and
        // lastPage 0 starts at row 0. Any order other than Relevance is sent as "Date".
        return request
                .addQueryParam("OrderBy", if (sorting == SortOrder.Relevance) "Relevance" else "Date")
                .addQueryParam("RowNumber", "${pageSize * lastPage}")
                .addQueryParam("PageSize", pageSize.toString())
                .get2()
    }
}
