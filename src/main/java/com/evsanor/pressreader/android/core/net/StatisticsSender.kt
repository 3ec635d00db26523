/*
 * Posts a statistics JSON string to an endpoint of the account's default service and reports
 * whether the server answered with the expected status. sendStatistics first checks that the
 * payload is non-empty, that a default service exists and is reachable, and that a token can be
 * obtained; it returns false at the first failure. It then builds the URL from the token, opens a
 * configured POST connection, writes the body and compares the response code with
 * expectedResponseCode. Network errors are printed and turn into false.
 */
package com.evsanor.pressreader.android.core.net

import android.text.TextUtils
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.di.AppContainer
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.Locale

/**
 * Responsible for sending statistical JSON-data to API server.
 */
class StatisticsSender(private val reachability: ServiceReachabilityChecker) {

    /**
     * Only configures the connection; openConnection does not connect yet, so the request goes out
     * when the output stream is first used.
     */
    private fun openPostConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection

        connection.useCaches = false
        connection.requestMethod = "POST"
        connection.doOutput = true

        connection.setRequestProperty("Accept-Encoding", "gzip, deflate")
        connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01")
        connection.setRequestProperty("Accept-Language", ApiRequest.getLocaleTag(Locale.getDefault()))
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", AppContainer.peekInstance().settings.userAgent)

        // 30 000 ms each, so a stalled server can block the calling thread for about that long per
        // phase.
        connection.connectTimeout = 30 * 1000
        connection.readTimeout = 30 * 1000

        return connection
    }

    /**
     * Blocking call; it returns true only when the POST completes and the status matches, for
     * example 200 for type 4 and 204 for any other type.
     */
    fun sendStatistics(collectType: Int, statistics: String): Boolean {
        if (TextUtils.isEmpty(statistics)) {
            return false
        }

        val service = AppContainer.peekInstance().account.defaultService
        if (service == null || !reachability.isReachable(service)) {
            return false
        }

        var accessToken: String?
        try {
            // A TokenRetrievalException and an empty token both end in false, with nothing sent.
            accessToken = AuthService.getToken(service)
        } catch (ex: AuthService.TokenRetrievalException) {
            return false
        }

        if (TextUtils.isEmpty(accessToken)) {
            return false
        }

        // Type 4 goes to the event collection endpoint, everything else to read articles
        val configUrl: String
        configUrl = when {
            collectType == 4 -> {
                ResourceCategory.bookEvents.buildEventUrl(accessToken, "v1/collect/batch")
            }
            else -> {
                ResourceCategory.onlineView.buildAccessUrl(service, accessToken, "ReadArticles/Add")
            }
        }

        // An empty URL from either builder also means nothing is sent.
        if (TextUtils.isEmpty(configUrl)) {
            return false
        }

        var connection: HttpURLConnection? = null
        try {
            connection = openPostConnection(configUrl)

            val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
            // use closes the writer, and with it the output stream, before the response code is
            // read, so the body is complete first.
            writer.use { it.write(statistics) }

            val result = connection.responseCode == expectedResponseCode(collectType)
            return result

        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on success and after each caught error, releasing the connection on every path
            // that reached openPostConnection.
            connection?.disconnect()

        }

        return false
    }

    companion object {
        /**
         * Type 4 expects 200 OK; every other value, including unknown ones, expects 204 No
         * Content.
         */
        fun expectedResponseCode(collectType: Int): Int {
            return when (collectType) {
                4 -> HttpURLConnection.HTTP_OK
                else -> HttpURLConnection.HTTP_NO_CONTENT
            }
        }
    }
}
