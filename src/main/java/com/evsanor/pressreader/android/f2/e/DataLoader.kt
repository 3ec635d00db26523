package com.evsanor.pressreader.android.f2.e

/**
 * Runs the block on both values only when neither is null, else returns null.
 */
inline fun <T1 : Any, T2 : Any, R> zipIfNotNull(
    o1: T1?,
    o2: T2?,
    block: (T1, T2) -> R
): R? {
    if (o1 == null || o2 == null) {
        return null
    }

    return block(o1, o2)
}
