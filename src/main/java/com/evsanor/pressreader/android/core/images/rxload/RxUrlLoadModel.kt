/*
 * Pairs a deferred URL source with a key, so the model is equal to another only when both its
 * source and its key are equal.
 */
package com.evsanor.pressreader.android.core.images.rxload

import io.reactivex.Single

class RxUrlLoadModel(private val source: Single<String>, private val objectKey: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RxUrlLoadModel) return false
        if (source != other.source) return false
        if (objectKey != other.objectKey) return false
        return true
    }

    override fun hashCode(): Int {
        var result = source.hashCode()
        // Combines both field hashes with the usual multiplier of 31, which matches the fields
        // equals compares.
        result = 31 * result + objectKey.hashCode()
        return result
    }

    override fun toString(): String {
        return "RxUrlLoadModel(source=$source, objectKey=$objectKey)"
    }
}
