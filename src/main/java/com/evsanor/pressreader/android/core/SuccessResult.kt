/*
 * Wraps a data value so that equality, hash and text depend on that value alone; a null value
 * hashes to 0.
 */
package com.evsanor.pressreader.android.core

class SuccessResult<T>(private val data: T) : ResourceBase() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuccessResult<*>) return false
        return data == other.data
    }

    override fun hashCode(): Int = data?.hashCode() ?: 0

    override fun toString(): String = "Success(data=$data)"
}
