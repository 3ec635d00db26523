/*
 * Sends book catalog search, search continuation and single-book requests to the bookCatalog base
 * URL. Search bodies are written with a Gson instance that keeps nulls, and responses are read
 * with Moshi. Both search methods return an empty BookPagedResult without any request when there
 * is no default service. fetchBook skips that check and always builds a request. A continuation
 * request carries the token from an earlier search result.
 */
package com.evsanor.pressreader.android.core.books.remote

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult
import com.evsanor.pressreader.android.core.catalog.books.model.search.BookSearchAggregatesRequest
import com.evsanor.pressreader.android.core.catalog.books.model.search.BookSearchContinuationRequestBody
import com.evsanor.pressreader.android.core.catalog.books.model.search.BookSearchContributorRequest
import com.evsanor.pressreader.android.core.catalog.books.model.search.BookSearchRequestBody
import com.evsanor.pressreader.android.core.catalog.books.model.search.SearchFilter
import com.evsanor.pressreader.android.core.net.ApiRequest
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.core.utils.MoshiHolder
import com.evsanor.pressreader.android.core.utils.emptyString
import io.reactivex.Single

class BooksApiClient(
    private val serviceManager: ServiceRepository,
) {
    /**
     * serializeNulls makes unset filters such as query = null appear as "query": null in the body
     * instead of being left out.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    private val baseUrl: String
        get() = ResourceCategory.bookCatalog.getFirstUrl()
            ?: String.emptyString

    fun searchBooks(
        count: Int,
        query: String? = null,
        categories: List<Int>? = null,
        series: List<Int>? = null,
        language: List<String>? = null,
        contributor: List<Pair<Int, String>>? = null,
        filter: List<SearchFilter> = emptyList(),
    ): Single<BookPagedResult> {
        // With no default service there is nothing to send to, so an empty page is returned at
        // once.
        if (serviceManager.defaultService == null) {
            return Single.just(BookPagedResult())
        }

        // The aggregates use their defaults. Each contributor Pair maps to (first, second) of the
        // request object.
        val body = BookSearchRequestBody(
            query = query,
            category = categories,
            series = series,
            language = language,
            contributor = contributor?.map { BookSearchContributorRequest(it.first, it.second) },
            size = count,
            flag = filter,
            aggregates = BookSearchAggregatesRequest.create(),
        )

        return ApiRequest(baseUrl, serviceManager.defaultService, "v1/books/search")
            .setBodyWithGson(gson, body)
            .post()
            .map { parsePagedResult(it) }
    }

    /**
     * The page argument is sent as the request's size field, next to the continuation token.
     */
    fun continueSearch(page: Int, continuationToken: String): Single<BookPagedResult> {
        if (serviceManager.defaultService == null) {
            return Single.just(BookPagedResult())
        }

        val body = BookSearchContinuationRequestBody(
            continuationToken = continuationToken,
            size = page,
        )

        return ApiRequest(baseUrl, serviceManager.defaultService, "v1/books/search/continue")
            .setBodyWithGson(gson, body)
            .post()
            .map { parsePagedResult(it) }
    }

    fun fetchBook(id: String): Single<Book> =
        ApiRequest(baseUrl, serviceManager.defaultService, "v1/books/$id")
            .get()
            .map { parseBook(it) }

    private fun parseBook(json: JsonElement): Book? =
        if (json.isJsonObject) MoshiHolder.moshi.adapter(Book::class.java).fromJson(json.toString()) else null

    private fun parsePagedResult(json: JsonElement): BookPagedResult? =
        if (json.isJsonObject) MoshiHolder.moshi.adapter(BookPagedResult::class.java).fromJson(json.toString())
        else BookPagedResult()
}
