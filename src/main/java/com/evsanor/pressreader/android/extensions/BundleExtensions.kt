package com.evsanor.pressreader.android.extensions

import android.os.Bundle
import com.evsanor.pressreader.android.core.Frequency

/**
 * Returns null for an absent key, where getInt would return 0.
 */
fun Bundle.getIntOrNull(key: String): Int? {
    return if (containsKey(key)) {
        getInt(key)
    } else {
        null
    }
}

/**
 * Returns null when the key is absent, otherwise what Frequency.fromIndex gives.
 */
fun Bundle.getTypeOrNull(key: String): Frequency? = getIntOrNull(key)?.let { Frequency.fromIndex(it) }
