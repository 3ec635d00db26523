/*
 * Builds request URLs by appending query parameters from a Parameters value to a base URL, and can
 * split the result into base and query parts. buildUrlFromProvider and splitUrl both go through
 * buildUrl, which returns an empty string for a null or empty URL.
 */
package com.evsanor.pressreader.android.core

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UrlBuilder {
    private val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)

    fun buildUrlFromProvider(provider: UrlProvider): String {
        val baseUrl = provider.baseUrl
        return if (baseUrl.isNullOrEmpty()) "" else buildUrl(
            baseUrl,
            provider.parameters
        )
    }

    fun buildUrl(url: String?, parameters: Parameters): String {
        // Parameters are appended after any query the URL already has, in the fixed order cid, v,
        // ver, date, page, width, height, ticket, and null fields are left out.
        return if (url.isNullOrEmpty()) "" else Uri.parse(url).buildUpon().apply {
            parameters.cid?.let { appendQueryParameter("cid", it) }
            parameters.version?.let { appendQueryParameter("v", it.toString()) }
            // An expungeVersion of "0" is skipped, so ver appears only for other values.
            parameters.expungeVersion?.let {
                if (it != "0") {
                    appendQueryParameter("ver", it)
                }
            }
            when {
                parameters.date != null -> appendQueryParameter(
                    "date",
                    dateFormatter.format(parameters.date)
                )
                parameters.dateAsString.isNullOrEmpty().not() -> appendQueryParameter(
                    "date",
                    parameters.dateAsString
                )
            }
            parameters.page?.let { appendQueryParameter("page", it.toString()) }
            parameters.width?.let { appendQueryParameter("width", it.toString()) }
            parameters.height?.let { appendQueryParameter("height", it.toString()) }
            parameters.ticket?.let { appendQueryParameter("ticket", it) }
        }.build().toString()
    }

    /**
     * For example, url "pages/get" with cid "abc" and page 2 builds "pages/get?cid=abc&page=2",
     * which splits into ("pages/get", "?cid=abc&page=2"). With no parameters the second part is
     * empty.
     */
    fun splitUrl(url: String?, parameters: Parameters): Pair<String, String>? {
        return if (url.isNullOrEmpty()) {
            null
        } else {
            val result = buildUrl(url, parameters).split('?')
            if (result.size > 1) {
                Pair(result[0], "?" + result[1])
            } else {
                Pair(result[0], "")
            }
        }
    }

    interface UrlProvider {
        val baseUrl: String?
        val parameters: Parameters
    }

    companion object
    /**
     * Every field defaults to null, and each null field is left out of the URL.
     */
    data class Parameters(
        val cid: String? = null,
        val page: Int? = null,
        val date: Date? = null,
        val dateAsString: String? = null,
        val version: Int? = null,
        val expungeVersion: String? = null,
        val width: Int? = null,
        val height: Int? = null,
        val ticket: String? = null,
    )
}
