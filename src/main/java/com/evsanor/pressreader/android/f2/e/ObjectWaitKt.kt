package com.evsanor.pressreader.android.f2.e

/**
 * Waits on this object's monitor; the current thread must own it.
 */
fun Any.waitFor(millis: Long) {
    (this as Object).wait(millis)
}
