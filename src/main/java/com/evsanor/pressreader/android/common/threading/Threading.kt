package com.evsanor.pressreader.android.common.threading

/**
 * Waits on this object's monitor for at most timeoutMs; the caller must hold the monitor. An
 * interrupt ends the wait with InterruptedException.
 */
@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun Object.waitUnlessInterrupted(timeoutMs: Long) {
    wait(timeoutMs)
}
