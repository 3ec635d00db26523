/*
 * Models a value that is empty, loading, loaded or failed, each with an optional payload and a
 * boolean flag. The to* and withData methods build a new state from the current one and carry the
 * payload and flag forward unless told otherwise.
 */
package com.evsanor.pressreader.android.core

sealed class Resource<T>(val flag: Boolean) {
    /**
     * Empty has no payload, so it falls to the else branch and gives null.
     */
    val data: T?
        get() = when (this) {
            is Success -> value
            is Loading -> value
            is Failure -> value
            else -> null
        }

    /**
     * Keeps the state and the flag but swaps the payload. From Success the new data must be
     * non-null or !! throws, and Empty stays empty.
     */
    fun <R> withData(data: R?): Resource<R> = when (this) {
        is Empty -> Empty()
        is Success -> Success(data!!, flag)
        is Failure -> Failure(message, recoverable, data, flag)
        is Loading -> Loading(data, flag)
    }

    val isEmpty: Boolean get() = this is Empty

    fun toError(message: String, recoverable: Boolean, data: T? = this.data, flag: Boolean = this.flag): Failure<T> =
            Failure(message, recoverable, data, flag)

    fun toLoaded(data: T, flag: Boolean = this.flag): Success<T> = Success(data, flag)

    fun toLoading(data: T? = this.data, flag: Boolean = this.flag): Loading<T> = Loading(data, flag)

    fun asLoading(): Loading<T> = toLoading()

    class Empty<T> : Resource<T>(false)

    class Success<T>(val value: T, flag: Boolean = false) : Resource<T>(flag)

    class Loading<T>(val value: T? = null, flag: Boolean = false) : Resource<T>(flag)

    class Failure<T>(val message: String, val recoverable: Boolean, val value: T? = null, flag: Boolean = false) : Resource<T>(flag)
}
