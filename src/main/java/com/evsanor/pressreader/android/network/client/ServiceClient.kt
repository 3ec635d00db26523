/*
 * Sends activation requests to the service as XML over HTTP POST and turns each reply into a
 * DqResponse. sendRequestAsync wraps the blocking sendRequest2 in a Single. sendRequest2 picks the
 * target URL, derives a per-call OkHttp client with the caller's timeout and parses the body. A
 * missing network connection and transport errors are thrown, while a missing URL or an unparsable
 * body come back as a DqError.
 */
package com.evsanor.pressreader.android.network.client

import android.content.Context
import android.net.TrafficStats
import android.util.Log
import com.evsanor.pressreader.android.common.threading.waitUnlessInterrupted
import com.evsanor.pressreader.android.util.xml.XmlNode
import com.evsanor.pressreader.android.network.ConnectivityChecker
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.ActivationSuccess
import com.evsanor.pressreader.android.network.activation.DqActivation
import com.evsanor.pressreader.android.network.activation.DqError
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo
import com.evsanor.pressreader.android.network.appinfo.TextTranslator
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

class ServiceClient(context: Context, private val prHostResolver: TextTranslator, private val networkManager: ConnectivityChecker, private val serviceMapper: ServerConfig, private val generalInfo: GeneralAppInfo, private val pushId: String, private val locale: Locale, private val packageName: String, private val fileLogger: HttpLoggingInterceptor.Logger) {
    private val playServicesAvailable = com.google.android.gms.common.wrappers.InstantApps.isInstantApp(context)
    private val httpClient = createHttpClient()
    init {
        // install a security provider when TLS is not available
        try {
            // This call only probes for TLS support. The provider installer runs only when TLS is
            // missing, and an installer failure is logged rather than thrown.
            SSLContext.getInstance("TLS")
        } catch (ex: NoSuchAlgorithmException) {
            try {
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(context)
            } catch (e: Exception) {
                Log.w("ProviderInstaller", e)
            }
        }
    }
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            // These 30-second defaults belong to the shared client, and sendRequest2 replaces all
            // three on each call.
            connectTimeout(COLLECTOR_EXCHANGE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            readTimeout(COLLECTOR_EXCHANGE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            writeTimeout(COLLECTOR_EXCHANGE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            addInterceptor(HttpLoggingInterceptor(fileLogger).apply {
                // BASIC logs only the request and response lines to fileLogger.
                setLevel(HttpLoggingInterceptor.Level.BASIC)
            })
        }.build()
    }
    /**
     * The activation's own serverUrl wins when it is non-empty. Otherwise the configured server
     * URL is translated by the host resolver once the resolver has stopped running.
     */
    private fun resolveServerUrl(activation: DqActivation?): String? {
        return if (!activation?.serverUrl.isNullOrEmpty()) {
            activation?.serverUrl
        } else {
            synchronized(prHostResolver) {
                // wait until the host resolver has finished its work
                while (prHostResolver.isRunning()) {
                    try {
                        (prHostResolver as Object).waitUnlessInterrupted(60000L)
                    } catch (ignore: InterruptedException) {
                    }
                }
            }
            prHostResolver.translate(serviceMapper.serverUrl)
        }
    }

    @Throws(IOException::class)
    fun sendRequest2(request:ActivationRequest, serverUrl:String?, timeout:Long) : DqResponse {
        // Tags sockets opened by this thread for traffic accounting, and the tag stays on the
        // thread after the call.
        TrafficStats.setThreadStatsTag(0x01)
        request.validate()
        if (!networkManager.isNetworkAvailable()) {
            throw IOException("No network connection")
        }
        // URL precedence is the explicit serverUrl argument first, then the activation's
        // serverUrl, then the resolved configured server.
        var url = serverUrl
        if(url.isNullOrEmpty()) {
            url = resolveServerUrl(request.activation)
        }
        if (url == null) {
            return DqResponse(DqError(IOException("No server url")))
        }
        val req = Request.Builder()
                .url(url)
                .post(RequestBody.create("text/xml".toMediaTypeOrNull(), request.buildXmlRequest(generalInfo, pushId, locale, packageName)))
                .build()
        // newBuilder shares httpClient's connection pool and logging interceptor but replaces its
        // timeouts. execute blocks and throws IOException when the transport fails.
        val response = httpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
                .newCall(req).execute()
        // use closes the response even when parsing throws, and any parse exception becomes a
        // DqError instead of propagating.
        return response.use {
            try {
                val xml = XmlNode().apply { parse(response.body?.byteStream()) }
                DqResponse(ActivationSuccess(xml.getChild("response")))
            } catch (e: Exception) {
                DqResponse(DqError(e))
            }
        }
    }
    fun sendRequestAsync(request: ActivationRequest, serverUrl: String? = null, timeout: Long = COLLECTOR_EXCHANGE_TIMEOUT_MILLIS): Single<DqResponse> {
        // The IO scheduler runs the blocking call, and an IOException from sendRequest2 reaches
        // subscribers as onError.
        return Single.fromCallable {
            sendRequest2(request, serverUrl, timeout)
        }.subscribeOn(Schedulers.io())
    }
    companion object {
        const val COLLECTOR_EXCHANGE_TIMEOUT_MILLIS = 30L * 1000
    }
}
