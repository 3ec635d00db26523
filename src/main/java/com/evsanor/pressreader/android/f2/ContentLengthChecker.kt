package com.evsanor.pressreader.android.f2

import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a HEAD request and returns the reported content length, or -1 unless the response is 200.
 */
fun fetchContentLength(url: String): Int {
    val urlConnection = URL(url).openConnection() as HttpURLConnection
    try {
        urlConnection.requestMethod = "HEAD"
        // A 200 with an unknown length also yields -1. Network failures throw rather than returning
        // -1.
        return if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
            urlConnection.contentLength
        } else -1
    } finally {
        urlConnection.disconnect()
    }
}
