package com.evsanor.pressreader.android.core.log

import okhttp3.logging.HttpLoggingInterceptor

/**
 * {@link HttpLoggingInterceptor.Logger} implementation for HTTP requests logging.
 */
class HttpLogger : HttpLoggingInterceptor.Logger {
    /**
     * Every OkHttp log line goes to the shared Logger under the "HTTP" tag.
     */
    override fun log(message: String) {
        Logger.log("HTTP", message)
    }
}
