/*
 * Runtime exception for authorization failures that carries an integer error code, which both
 * shorter constructors set to -1.
 */
package com.evsanor.pressreader.android.core.auth

open class AuthorizationException : RuntimeException {
    val errorCode: Int

    constructor(message: String?, cause: Throwable?, errorCode: Int) : super(message, cause) {
        this.errorCode = errorCode
    }

    constructor(message: String) : this(message, null, -1)

    constructor(message: String, cause: Throwable) : this(message, cause, -1)
}
