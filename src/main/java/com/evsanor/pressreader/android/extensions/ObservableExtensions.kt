/*
 * Subscribes to a Resource stream on the main thread and passes only resources accepted by a
 * filter to the block. The subscription is kept in a CompositeDisposable until the first accepted
 * resource has been handled.
 */
package com.evsanor.pressreader.android.extensions

import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.core.Resource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun <T> Observable<Resource<T>>.subscribeFiltered(
        filter: (Resource<T>) -> Boolean,
        compositeDisposable: CompositeDisposable, block: (Resource<T>) -> Unit) {
    // The holder lets the lambda reach the Disposable, which subscribe only returns afterwards.
    val ourSubscription = MutableRef<Disposable?>()

    val subscription = this
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { resource ->
                if (filter(resource)) {
                    block(resource)
                    // CompositeDisposable.remove also disposes, so the stream ends after the first
                    // accepted resource.
                    ourSubscription.value?.let { compositeDisposable.remove(it) }
                }
            }

    ourSubscription.value = subscription
    // A subscription that already finished and disposed itself is not added.
    if (!subscription.isDisposed) {
        compositeDisposable.add(subscription)
    }
}

fun <T> Observable<Resource<T>>.subscribeAll(compositeDisposable: CompositeDisposable, block: (Resource<T>) -> Unit) {
    // ReadyFilter is used, so this waits for the first resource that has a result.
    this.subscribeFiltered(ReadyFilter, compositeDisposable, block)
}
