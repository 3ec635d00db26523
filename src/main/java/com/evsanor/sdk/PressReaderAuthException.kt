/*
 * Wraps an AuthorizationException in an unchecked RuntimeException, keeping its message, its cause
 * and its numeric error code.
 */
package com.evsanor.sdk

import com.evsanor.pressreader.android.core.auth.AuthorizationException

class PressReaderAuthException(exception: AuthorizationException)
    : RuntimeException(exception.message, exception.cause) {

    private val code: Int = exception.errorCode
}
