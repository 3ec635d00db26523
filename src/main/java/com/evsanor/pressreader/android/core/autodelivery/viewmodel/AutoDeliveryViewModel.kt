/*
 * Loads a service's auto-delivery subscriptions and removes them, publishing state through three
 * LiveData values: the list resource, a loading flag and one-shot error events. initialize records
 * the service id once and starts a fetch. A fetch resolves the service from the account, refreshes
 * through AutoDeliveryManager, keeps only entries whose serviceName matches, and sorts them by
 * title. A delete runs on an io thread and then, on the main thread, drops the entry from the
 * current list by id. A failed delete emits an error event whose retry repeats the delete. All
 * pending Rx work is tracked in one CompositeDisposable and cancelled in onCleared.
 */
package com.evsanor.pressreader.android.core.autodelivery.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.ErrorAction
import com.evsanor.pressreader.android.core.ErrorEvent
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription
import com.evsanor.pressreader.android.core.net.exception.ResponseException
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.extensions.toFailedResultWithManager
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AutoDeliveryViewModel(private val resourcesManager: ResourceHelper) : ViewModel() {

    private val subscriptionsLiveData = MutableLiveData<Resource<List<AutoDeliverySubscription>>>()
    private val loadingLiveData = MutableLiveData<Boolean>()
    private val errorDialogLiveData = MutableLiveData<ErrorEvent?>()
    /**
     * Holds every in-flight Rx subscription so that onCleared can cancel them and no callback
     * touches LiveData after the view model is cleared.
     */
    private val disposables = CompositeDisposable()

    /**
     * Stays null until initialize runs, and also serves as the marker that initialization has
     * already happened.
     */
    private var serviceId: Long? = null

    val subscriptions: MutableLiveData<Resource<List<AutoDeliverySubscription>>>
        get() = subscriptionsLiveData

    val errorDialog: MutableLiveData<ErrorEvent?>
        get() = errorDialogLiveData

    val loading: MutableLiveData<Boolean>
        get() = loadingLiveData

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    fun initialize(serviceId: Long) {
        if (this.serviceId == null) {
            this.serviceId = serviceId
            // Emitting Empty first gives observers a value even when fetchSubscriptions finds no
            // service and returns early.
            subscriptionsLiveData.value = Resource.Empty()
            fetchSubscriptions()
        }
    }

    fun removeSubscription(subscription: AutoDeliverySubscription) {
        deleteSubscription(subscription)
    }

    fun retry() {
        fetchSubscriptions()
    }

    private fun deleteSubscription(subscription: AutoDeliverySubscription) {
        // Set before the work starts and cleared in both the success and failure callbacks.
        loadingLiveData.value = true

        // fromAction defers the manager call until subscription, subscribeOn moves it onto the io
        // scheduler, and observeOn brings the callbacks back to the main thread, where setting
        // LiveData values is allowed.
        disposables.add(
            Completable.fromAction { performDelete(subscription) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onDeleted(subscription) },
                    { e -> onDeleteFailed(subscription, e) }
                )
        )
    }

    private fun performDelete(subscription: AutoDeliverySubscription) {
        AutoDeliveryManager.removeSubscription(subscription, false, true)
    }

    private fun onDeleted(subscription: AutoDeliverySubscription) {
        // Matches entries by id, not by equals. For example, with ids [1, 2, 3], deleting id 2
        // leaves [1, 3]. If the resource holds no data, withData receives null.
        val currentResource = subscriptionsLiveData.value!!
        val updatedList = currentResource.data
            ?.filterTo(ArrayList()) { it.id != subscription.id }
        subscriptionsLiveData.value = currentResource.withData(updatedList)
        loadingLiveData.value = false
    }

    private fun onDeleteFailed(subscription: AutoDeliverySubscription, e: Throwable) {
        loadingLiveData.value = false
        // The retry action repeats the whole delete, including setting the loading flag again; the
        // cancel button gets no action.
        showError(e, Runnable { this.deleteSubscription(subscription) }, null)
    }

    private fun onSubscriptionsLoaded(service: Service, subscriptions: List<AutoDeliverySubscription>) {
        // String.compareTo is case-sensitive and orders by code unit, so "Zeit" sorts before
        // "times" because uppercase letters have lower codes.
        val filtered = subscriptions.filterTo(ArrayList<AutoDeliverySubscription>()) { subscription ->
            service.name == subscription.serviceName
        }
        filtered.sortWith { s1, s2 -> this.compareByTitle(s1, s2) }
        subscriptionsLiveData.value = Resource.Success(filtered)
    }

    private fun compareByTitle(s1: AutoDeliverySubscription, s2: AutoDeliverySubscription): Int {
        return s1.titleKey.compareTo(s2.titleKey)
    }

    private fun onSubscriptionsFailed(throwable: Throwable) {
        // The failure becomes a Resource through the shared extension, which uses resourcesManager
        // to build its text.
        subscriptionsLiveData.value = throwable.toFailedResultWithManager(resourcesManager)
    }

    private fun showError(throwable: Throwable, retryAction: Runnable, cancelAction: Runnable?) {
        // A ResponseException shows its own message, and a null message falls back to
        // errorDefaultMessage in buildErrorDialog; every other error shows the generic text.
        val errorMessage = if (throwable is ResponseException) {
            throwable.message
        } else {
            resourcesManager.getString(StringIds.errorGenericMessage)
        }
        val dialog = buildErrorDialog(errorMessage, retryAction, cancelAction)
        // Emit the event, then clear it so it is handled only once
        errorDialogLiveData.setValue(dialog)
        errorDialogLiveData.setValue(null)
    }

    /**
     * Both buttons are always created; a null action still produces a labelled cancel button.
     */
    private fun buildErrorDialog(message: String?, retryAction: Runnable?, cancelAction: Runnable?): ErrorEvent {
        val title = resourcesManager.getString(StringIds.errorDialogTitle)
        val safeMessage = message ?: resourcesManager.getString(StringIds.errorDefaultMessage)
        val retryButton = resourcesManager.getString(StringIds.retry)
        val cancelButton = resourcesManager.getString(StringIds.cancel)
        val retry = ErrorAction(retryButton, retryAction)
        val cancel = ErrorAction(cancelButton, cancelAction)
        return ErrorEvent(title, safeMessage, retry, cancel)
    }

    fun fetchSubscriptions() {
        // If no service matches the stored id, the method returns without emitting anything, so
        // the list keeps its previous state, which is Empty right after initialize.
        val account = AppContainer.peekInstance().account
        val service = account.findById(this.serviceId)

        if (service == null) {
            return
        }

        // Emits Loading before the request; this call sets no subscribeOn, so which thread the
        // refresh runs on is decided by AutoDeliveryManager.
        subscriptionsLiveData.value = Resource.Loading()
        disposables.add(
            AutoDeliveryManager.refreshSubscriptions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { subscriptions -> onSubscriptionsLoaded(service, subscriptions) },
                    { this.onSubscriptionsFailed(it) }
                )
        )
    }
}
