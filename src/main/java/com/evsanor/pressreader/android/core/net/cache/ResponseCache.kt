/*
 * Keeps up to ten recent activation responses in memory, each stored with an expiry time in epoch
 * milliseconds. Entries are keyed by a CRC32 string of the request's type, body and activation.
 * get removes an expired entry when it is read and returns null for it, while an expiry of zero or
 * less keeps the entry until the cache evicts it.
 */
package com.evsanor.pressreader.android.core.net.cache

import android.util.LruCache
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.util.FileHelper
import java.util.Date

internal class ResponseCache {

    private data class CacheEntry(val response: DqResponse, val expires: Long)

    private val cache = LruCache<String, CacheEntry>(10)

    private fun cacheKey(request: ActivationRequest): String {
        /**
         * A null activation adds the literal text "null" through string concatenation, so the key
         * still gets built.
         */
        val entryKey = request.requestType + request.requestBody + request.activation?.toString()
        return FileHelper.computeCRC32(entryKey)
    }

    fun put(request: ActivationRequest, response: DqResponse, expires: Long) {
        cache.put(cacheKey(request), CacheEntry(response, expires))
    }

    operator fun get(request: ActivationRequest): DqResponse? {
        return cache[cacheKey(request)]?.let { entry ->
            // A positive expiry time that has already passed drops the entry
            if (entry.expires > 0 && entry.expires < Date().time) {
                cache.remove(cacheKey(request))
                null
            } else {
                entry.response
            }
        }
    }
}
