/*
 * Wraps the book licensing and purchase endpoints as RxJava Singles. Each public method builds an
 * ApiRequest against either the access or the purchase base URL, using the repository's default
 * service. The Gson JsonElement response is mapped to a model by turning it back into a string and
 * reading it with a Moshi adapter. Checkout is the only call that reshapes errors: a 429 status
 * becomes a domain exception. The class holds no mutable state, so calls may come in any order.
 */
package com.evsanor.pressreader.android.core.books.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.catalog.books.exception.BookDownloadingLimitException
import com.evsanor.pressreader.android.core.catalog.books.model.BookAccessStatus
import com.evsanor.pressreader.android.core.catalog.books.model.BookActiveLicense
import com.evsanor.pressreader.android.core.catalog.books.model.BookPurchaseProduct
import com.evsanor.pressreader.android.core.catalog.books.model.BookRenewLicense
import com.evsanor.pressreader.android.core.catalog.books.model.BooksLicenses
import com.evsanor.pressreader.android.core.net.ApiRequest
import com.evsanor.pressreader.android.core.net.exception.JsonException
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.core.utils.MoshiHolder
import com.evsanor.pressreader.android.core.utils.emptyString
import com.squareup.moshi.Types
import io.reactivex.Single

class BookAccessApi(
    private val serviceManager: ServiceRepository
) {
    /**
     * A getter rather than a stored value, so the configured URL is looked up again on every
     * request. It falls back to String.emptyString when no URL is configured.
     */
    private val accessBaseUrl: String
        get() = ResourceCategory.bookAccess.getFirstUrl()
            ?: String.emptyString

    private val purchaseBaseUrl: String
        get() = ResourceCategory.bookPurchase.getFirstUrl()
            ?: String.emptyString

    fun fetchActiveLicenses(): Single<List<BookActiveLicense>?> {
        return ApiRequest(accessBaseUrl, serviceManager.defaultService, "v1/licenses/effective")
            .get()
            .map {
                parseActiveLicenses(it)
            }
    }

    /**
     * A body that fails to parse to an object yields BookAccessStatus(false). A parsed one is
     * always marked available in parseAccessStatus, so availability reflects only whether a status
     * object came back.
     */
    fun fetchAccessStatus(bookId: Int): Single<BookAccessStatus> {
        return ApiRequest(accessBaseUrl, serviceManager.defaultService, "v1/books/$bookId/licenses/effective")
            .get()
            .map {
                parseAccessStatus(it) ?: BookAccessStatus(false)
            }
    }

    /**
     * A null or empty prn returns an empty list at once, and no request is sent.
     */
    fun fetchPurchaseProducts(prn: String?): Single<List<BookPurchaseProduct>?> {
        if (prn.isNullOrEmpty()) {
            return Single.just(emptyList())
        }

        return ApiRequest(purchaseBaseUrl, serviceManager.defaultService, "v1/purchase/products")
            .addQueryParam("prn", prn)
            .get()
            .map { parsePurchaseProducts(it) }
    }

    /**
     * Only the product token is sent, under the key ProductToken. The response body is dropped by
     * map {}, so success carries just Unit.
     */
    fun checkout(bookPurchaseProduct: BookPurchaseProduct): Single<Unit> {
        val request = ApiRequest(purchaseBaseUrl, serviceManager.defaultService, "v1/purchase/checkout")

        val requestBody = JsonObject().apply {
            addProperty("ProductToken", bookPurchaseProduct.token)
        }

        return request
            .setJsonBody(requestBody)
            .post()
            .map {}
            // HTTP 429 is reported as the book downloading limit being reached
            .onErrorResumeNext { Single.error(if (it is JsonException && it.statusCode == 429) BookDownloadingLimitException() else it) }
    }


    fun renewLicense(bookId: Int): Single<BookRenewLicense> {
        return ApiRequest(accessBaseUrl, serviceManager.defaultService, "v1/books/$bookId/license/renew")
            .post()
            .map {
                parseRenewLicense(it)
            }
    }

    private fun parseRenewLicense(json: JsonElement): BookRenewLicense? =
        MoshiHolder.moshi.adapter(BookRenewLicense::class.java).fromJson(json.toString())

    /**
     * The available flag is set to true on every parsed status and overwrites whatever the JSON
     * held for it.
     */
    private fun parseAccessStatus(json: JsonElement): BookAccessStatus? =
        MoshiHolder.moshi.adapter(BookAccessStatus::class.java).fromJson(json.toString())?.apply {
            available = true
        }

    /**
     * The response is an object that wraps the licenses. Only its items list is returned, and it
     * is null if parsing gives null.
     */
    private fun parseActiveLicenses(json: JsonElement): List<BookActiveLicense>? =
        MoshiHolder.moshi.adapter(BooksLicenses::class.java).fromJson(json.toString())?.items

    private fun parsePurchaseProducts(json: JsonElement): List<BookPurchaseProduct>? {
        // Moshi needs the element type spelled out, because List::class alone loses
        // BookPurchaseProduct to type erasure.
        val type = Types.newParameterizedType(List::class.java, BookPurchaseProduct::class.java)
        return MoshiHolder.moshi.adapter<List<BookPurchaseProduct>?>(type).fromJson(json.toString())
    }

    companion object
}
