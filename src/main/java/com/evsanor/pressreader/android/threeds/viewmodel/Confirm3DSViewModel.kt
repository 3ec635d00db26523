/*
 * Polls a payment service for the outcome of a 3DS confirmation and publishes it as LiveData.
 * start reads the service name, URL, order id and purchase flag from the arguments bundle, then
 * starts polling; retry restarts polling with the same stored values. At most one polling
 * subscription is held at a time, and it is disposed when the ViewModel is cleared.
 */
package com.evsanor.pressreader.android.threeds.viewmodel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.net.Confirm3DSService
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RetryHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class Confirm3DSViewModel(
    private val confirm3DSService: Confirm3DSService
) : ViewModel() {

    private var serviceName: String? = null
    var confirm3dsUrl: String? = null
        private set
    private var orderId: String? = null
    private var isPurchase: Boolean = false

    private val resultLiveData = MutableLiveData<Resource<Boolean>>()
    val result: LiveData<Resource<Boolean>>
        get() = resultLiveData

    private val disposables = CompositeDisposable()

    /**
     * These defaults are handed to RetryHandler when start is called without explicit limits.
     */
    private val defaultMaxRetries: Int = 500
    private val defaultRetryIntervalMs: Int = 1000
    private var maxRetries: Int = defaultMaxRetries
    private var retryIntervalMs: Int = defaultRetryIntervalMs

    fun start(arguments: Bundle, maxRetries: Int = defaultMaxRetries, retryIntervalMs: Int = defaultRetryIntervalMs) {
        this.serviceName = arguments.getString("confirm3dsServiceName")
        this.confirm3dsUrl = arguments.getString("confirm3dsUrl")
        this.orderId = arguments.getString("confirm3dsOrderId")
        this.isPurchase = arguments.getBoolean("confirm3dsIsPurchase")
        this.maxRetries = maxRetries
        this.retryIntervalMs = retryIntervalMs
        startPolling()
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    fun retry() {
        startPolling()
    }

    private fun startPolling() {
        // Clearing first disposes any running poll, so retry never leaves two subscriptions
        // active.
        disposables.clear()
        disposables.add(createPollingSubscription())
    }

    private fun createPollingSubscription(): Disposable {
        // The service is looked up by name each time polling starts, from the shared AppContainer
        // instance.
        val service = AppContainer.peekInstance().account.findByName(serviceName)
        return confirm3DSService.pollStatus(service, orderId, isPurchase)
            .retryWhen(
                RetryHandler(maxRetries, retryIntervalMs, Confirm3DSService.Pending3DSException::class.java)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { postResult(it) },
                { postError(it) }
            )
    }

    private fun postResult(result: Resource<Boolean>) {
        // The value is assigned directly because the subscription observes on the main thread,
        // where LiveData.setValue is required.
        resultLiveData.value = result
    }

    private fun postError(e: Throwable?) {
        // A null error or a null message becomes an empty failure message.
        resultLiveData.value = Resource.Failure(e?.message ?: "", true)
    }

    companion object
}
