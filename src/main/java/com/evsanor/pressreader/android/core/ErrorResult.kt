/*
 * Wraps an error value so that equality, hash and text depend on that value alone; a null value
 * hashes to 0.
 */
package com.evsanor.pressreader.android.core

class ErrorResult<T>(private val error: T) : ResourceBase() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorResult<*>) return false
        return error == other.error
    }

    override fun hashCode(): Int = error?.hashCode() ?: 0

    override fun toString(): String = "Error(error=$error)"
}
