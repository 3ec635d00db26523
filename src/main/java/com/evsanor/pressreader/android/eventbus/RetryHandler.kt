/*
 * Decides retries for a Flowable error stream: each upstream error maps either to a delayed tick,
 * which a retryWhen caller treats as a resubscribe, or to an error that ends the sequence.
 */
package com.evsanor.pressreader.android.eventbus

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

class RetryHandler(
        private val maxRetries: Int,
        private val retryDelayMillis: Int,
        private val pendingException: Class<*>,
        private val maxUnconditionalRetries: Int = 3)
    : Function<Flowable<Throwable>, Publisher<*>> {

    /**
     * Counts every error this instance sees and is never reset. For example, with
     * maxUnconditionalRetries 3 and maxRetries 5, errors 1 and 2 are always retried, errors 3 and
     * 4 are retried only for pendingException, and error 5 fails.
     */
    private var retryCount = 0

    // Retries unconditionally up to maxUnconditionalRetries, then only for pendingException up to maxRetries.
    private fun retryOrFail(throwable: Throwable): Publisher<*> {
        return if (++retryCount >= this.maxUnconditionalRetries
                && (retryCount >= this.maxRetries
                || !this.pendingException.isInstance(throwable))) {
            Flowable.error<Any>(throwable)
        } else {
            Flowable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
        }
    }

    override fun apply(throwableFlowable: Flowable<Throwable>): Publisher<*> {
        return throwableFlowable.flatMap<Any> { throwable -> retryOrFail(throwable) }
    }
}
