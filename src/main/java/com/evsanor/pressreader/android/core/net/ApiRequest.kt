package com.evsanor.pressreader.android.core.net

import android.net.Uri
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.net.exception.JsonException
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * One JSON REST call. Without a base URL the service's online-view URL is used. Unless told
 * otherwise the service's access token from AuthService goes along as the accessToken query
 * parameter. The reply is read as a Gson tree; an empty body gives JsonNull, and a status outside
 * 2xx fails the Single with a JsonException carrying the error body.
 */
class ApiRequest(
    private var baseUrl: String?,
    private val service: Service? = null,
    private val resourcePath: String
) {
    constructor(service: Service?, resourcePath: String) : this(null, service, resourcePath)

    private val queryParams = ArrayList<Pair<String, String>>()
    private var body: String? = null
    private var contentType = JSON_CONTENT_TYPE
    private var accessToken: String? = null
    private var builtUrl = false
    private var treatNotFoundAsEmpty = false

    /**
     * A null value leaves the parameter out.
     */
    fun addQueryParam(name: String, value: String?): ApiRequest {
        if (value != null) {
            queryParams.add(Pair(name, value))
        }
        return this
    }

    fun setJsonBody(json: JsonElement): ApiRequest {
        body = json.toString()
        contentType = JSON_CONTENT_TYPE
        return this
    }

    fun setBodyAsJson(value: Any): ApiRequest = setBodyWithGson(Gson(), value)

    fun setBodyWithGson(gson: Gson, value: Any): ApiRequest {
        body = gson.toJson(value)
        contentType = JSON_CONTENT_TYPE
        return this
    }

    fun setRawBody(raw: String): ApiRequest {
        body = raw
        return this
    }

    fun setContentType(type: String): ApiRequest {
        contentType = type
        return this
    }

    /**
     * A token given here is sent instead of the one AuthService holds for the service. Null keeps
     * the service's token.
     */
    fun setAccessToken(token: String?): ApiRequest {
        accessToken = token
        return this
    }

    /**
     * Set by the callers (true to leave out private items, false for the caller's own); the
     * service's access token goes with the request either way, since only it shows the caller's
     * private collections, so the flag changes nothing here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setVerifyClient(verify: Boolean): ApiRequest = this

    /**
     * Sends the request to the URL as built from base URL, path and query, with no access token.
     */
    fun useBuiltUrl(): ApiRequest {
        builtUrl = true
        return this
    }

    fun setBaseUrl(url: String?): ApiRequest {
        baseUrl = url
        return this
    }

    /**
     * With true, a 404 reply gives JsonNull instead of an error.
     */
    fun setTreatNotFoundAsEmpty(treat: Boolean): ApiRequest {
        treatNotFoundAsEmpty = treat
        return this
    }

    /**
     * The request URL without the access token, or null when no base URL is known.
     */
    val cacheKey: String?
        get() = buildUrl(null)

    fun get(): Single<JsonElement> = send("GET")

    fun get2(): Single<JsonElement> = send("GET")

    fun post(): Single<JsonElement> = send("POST")

    fun put(): Single<JsonElement> = send("PUT")

    fun delete(): Single<JsonElement> = send("DELETE")

    private fun resolveBaseUrl(): String? =
        if (!TextUtils.isEmpty(baseUrl)) baseUrl else ResourceCategory.onlineView.getBaseUrl(service)

    private fun buildUrl(token: String?): String? {
        val base = resolveBaseUrl()
        if (TextUtils.isEmpty(base)) {
            return null
        }
        val builder = Uri.parse(base + resourcePath).buildUpon()
        for ((name, value) in queryParams) {
            builder.appendQueryParameter(name, value)
        }
        if (!TextUtils.isEmpty(token)) {
            builder.appendQueryParameter("accessToken", token)
        }
        return builder.build().toString()
    }

    private fun send(method: String): Single<JsonElement> =
        Single.fromCallable { perform(method) }.subscribeOn(Schedulers.io())

    private fun perform(method: String): JsonElement {
        // The token is fetched on the calling (io) thread; a service without a ticket fails here.
        val token = when {
            builtUrl -> null
            accessToken != null -> accessToken
            service != null -> AuthService.getToken(service)
            else -> null
        }
        val url = buildUrl(token) ?: throw IllegalStateException("No base URL for $resourcePath")

        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.useCaches = false
            connection.requestMethod = method
            connection.connectTimeout = 30 * 1000
            connection.readTimeout = 30 * 1000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", getLocaleTag(Locale.getDefault()))
            AppContainer.peekInstance()?.settings?.userAgent?.let {
                connection.setRequestProperty("User-Agent", it)
            }

            val content = body
            if (content != null && method != "GET" && method != "DELETE") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                OutputStreamWriter(connection.outputStream, "UTF-8").use { it.write(content) }
            }

            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND && treatNotFoundAsEmpty) {
                return JsonNull.INSTANCE
            }
            if (code !in 200..299) {
                throw JsonException(readErrorStream(connection), code)
            }

            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return if (text.isBlank()) JsonNull.INSTANCE else JsonParser.parseString(text)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val JSON_CONTENT_TYPE = "application/json; charset=UTF-8"

        /**
         * The error body of a failed reply as text, or "" when there is none.
         */
        @JvmStatic
        fun readErrorStream(connection: HttpURLConnection): String {
            val stream = connection.errorStream ?: return ""
            return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }

        /**
         * For example en-US.
         */
        @JvmStatic
        fun getLocaleTag(locale: Locale): String = locale.toLanguageTag()
    }
}
