/*
 * Uploads a log file as a multipart request whose Authorization header is an access token obtained
 * through an OAuth2 client-credentials POST. The token and its expiry live in companion fields, so
 * every instance shares and reuses them until they lapse. uploadLogs2 requests a new token only
 * when the stored one is missing or expired, then calls uploadFile. uploadFile resolves to the
 * location header of the upload response.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader
import io.reactivex.Single
import java.io.File
import java.io.IOException
import java.net.URL

class LogUploader {
    companion object {
        private const val tenantId = "YOUR_TENANT_ID"
        private const val clientId = "YOUR_CLIENT_ID"
        private const val clientSecret = "YOUR_CLIENT_SECRET"
        private const val authBaseUrl = "https://login.microsoftonline.com:443/"
        private const val tokenPath = "$tenantId/oauth2/token"
        private const val tokenRequestBody = "client_id=${clientId}&client_secret=${clientSecret}&grant_type=client_credentials"

        /**
         * Empty text and 0 mean no token has been obtained yet. Both are overwritten only by a
         * successful token reply.
         */
        private var accessToken = ""
        private var accessTokenExpiresOn = 0L
    }

    /**
     * expires_on is compared in seconds, hence the milliseconds divided by 1000. An expiry of 1000
     * is still valid at 999 s and invalid at 1000 s.
     */
    private val isAccessTokenValid: Boolean
        get() = accessToken.isNotEmpty() && accessTokenExpiresOn > System.currentTimeMillis() / 1000

    private fun requestAccessToken(): Single<JsonElement> {
        return ApiRequest(authBaseUrl, null, tokenPath)
            .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
            .setRawBody(tokenRequestBody)
            .setVerifyClient(false)
            .useBuiltUrl()
            .post()
            .doOnSuccess {
                // A reply missing either field throws here, which fails the Single and leaves the
                // previous values unchanged.
                val tokenJson = it.asJsonObject
                accessToken = tokenJson["access_token"].asString
                accessTokenExpiresOn = tokenJson["expires_on"].asLong
            }
    }

    @Throws(IOException::class)
    private fun uploadFile(accessToken: String, logFileFinal: File?): Single<String> {
        var location = ""
        var uploader: MultipartUploader? = null
        try {
            uploader = MultipartUploader(URL(ResourceCategory.uploadLogs.uploadUrl), true, hashMapOf("Authorization" to accessToken))
                .apply { addFile(logFileFinal?.name, logFileFinal, false) }
            // A missing location header also ends up in the catch, because a null cannot be stored
            // in the non-null location variable.
            location = uploader.finish().getHeaderField("location")
        } catch (t: Throwable) {
            // any failure leaves the location empty and is reported below
        } finally {
            // The connection is closed on both success and failure.
            uploader?.disconnect()
        }
        // The error is thrown directly from this method rather than emitted through the returned
        // Single.
        if (location.isEmpty()) {
            throw IOException("Error uploading file")
        }
        return Single.just(location)
    }

    @Throws(IOException::class)
    fun uploadLogs2(logFileFinal: File?): Single<String> {
        // On this path an upload failure reaches the caller as a thrown IOException, not as a
        // Single error.
        if (isAccessTokenValid) {
            return uploadFile(accessToken, logFileFinal)
        } else {
            return requestAccessToken().flatMap {
                // This is checked again because doOnSuccess has just stored the new values; a
                // token that has already expired still fails.
                if (isAccessTokenValid) {
                    uploadFile(accessToken, logFileFinal)
                } else {
                    throw Exception("Cannot get access token to upload logs")
                }
            }
        }
    }
}
