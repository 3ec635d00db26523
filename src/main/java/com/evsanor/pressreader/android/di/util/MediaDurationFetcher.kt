/*
 * Finds the length of remote media off the main thread. observeDuration runs fetchDuration on the
 * io scheduler, which waits until a positive content length is reported and then reads duration
 * metadata, and hands the value to the callback on the main thread.
 */
package com.evsanor.pressreader.android.di.util

import android.media.MediaMetadataRetriever
import com.evsanor.pressreader.android.eventbus.RetryWithDelay
import com.evsanor.pressreader.android.f2.fetchContentLength
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.math.min

fun observeDuration(
    url: String,
    durationObtained: (Long) -> Unit
): Disposable {
    // Failures pass through RetryWithDelay(3, 5000) before subscribe sees them.
    return Single.fromCallable { fetchDuration(url) }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .retryWhen(RetryWithDelay(3, 5000))
        .subscribe { duration, error -> notifyDuration(durationObtained, duration, error) }
}

private fun fetchDuration(url: String): Long? {
    var delayTime = 1000L

    // Wait with a growing delay (capped at 5 seconds) until the remote file reports a content length
    while (fetchContentLength(url) <= 0) {
        // Doubling precedes the first sleep, so waits are 2000, 4000, then 5000 ms per round, with
        // no round limit.
        delayTime = min(delayTime * 2, 5000L)
        Thread.sleep(delayTime)
    }

    return MediaMetadataRetriever()
        .let { retriever ->
            try {
                retriever.setDataSource(url, HashMap<String, String>())
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // null if the file reports no duration; non-numeric text makes toLong throw.
                duration?.toLong()
            } finally {
                retriever.release()
            }
        }
}

/**
 * The error argument is unused; only a non-null duration reaches the callback.
 */
private fun notifyDuration(durationObtained: (Long) -> Unit, duration: Long?, error: Throwable?) {
    duration?.let {
        durationObtained.invoke(it)
    }
}
