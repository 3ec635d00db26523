/*
 * Tracks one current Service and exposes LiveData for its billing info, combined subscription
 * state and auto-delivery bundles. The init block resets all state, listens to AutoDeliveryManager
 * and to RxBus ServiceFlag and ServicePair events, and then adopts the account's current service
 * if there is one. setService stores the service and starts the billing and subscription loads.
 * Those loads go into serviceDisposables so that reset can cancel them. The long-lived listeners
 * go into disposables and end only in onCleared. Results are dropped when the service, or the
 * billingInfo value, has changed since the request began.
 */
package com.evsanor.pressreader.android.billing.viewmodel

import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.ResourceHelper
import com.evsanor.pressreader.android.core.isError
import com.evsanor.pressreader.android.core.isLoaded
import com.evsanor.pressreader.android.core.isLoading
import com.evsanor.pressreader.android.core.isRecoverable
import com.evsanor.pressreader.android.core.messageOf
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.IssueAccessState
import com.evsanor.pressreader.android.core.ErrorEvent
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription
import com.evsanor.pressreader.android.core.catalog.bundles.Bundle
import com.evsanor.pressreader.android.core.catalog.bundles.BundleHelper
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository
import com.evsanor.pressreader.android.core.purchase.UserBundleProduct
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.extensions.toFailedResultWithManager
import com.evsanor.pressreader.android.registration.BillingInfoUiData
import com.evsanor.pressreader.android.registration.RegistrationConfig
import com.evsanor.pressreader.android.registration.RegistrationField
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class SubscriptionViewModel(
    private val repository: UserProfileRepository,
    private val resourcesManager: ResourceHelper
) : ViewModel() {

    /**
     * Holds listeners that last for the whole ViewModel lifetime; reset leaves them alone, and
     * only onCleared clears them.
     */
    private val disposables = CompositeDisposable()

    /**
     * Holds the loads for the current service; reset clears it, so responses for a dropped service
     * stop arriving.
     */
    private val serviceDisposables = CompositeDisposable()

    init {
        AppContainer.peekInstance().bundles
    }

    /**
     * Supplies the per-service IssueAccessState stream that loadSubscriptions combines with bundle
     * products.
     */
    private val purchaseManager = AppContainer.peekInstance().libraryRepo

    private var service: Service? = null

    private var pendingRequest: BundleHelper? = null

    val billingInfo = MutableLiveData<Resource<BillingInfoUiData>>()

    val subscriptions = MutableLiveData<Resource<CompositeViewModel>>()

    /**
     * Computed in updateHasService as true only while a service is set but not active.
     */
    private val isLoading = MutableLiveData<Boolean>()

    private val isRefreshing = MutableLiveData<Boolean>()

    val bundles2 = MutableLiveData<Resource<List<AutoDeliverySubscription>>>()

    private val pageState = MutableLiveData<ErrorEvent>()

    private val settings = AppContainer.peekInstance().coreServices

    /**
     * Read once at construction; selects the branch taken in loadSubscriptions.
     */
    private val isPremium = settings.oemBuildParams.bundlesSupported

    /**
     * Kotlin runs init blocks in declaration order, so this block has to stay below the LiveData
     * properties that reset writes; above them those fields would still be null. Its reset also
     * leaves billingInfo non-null, which loadBillingInfo relies on.
     */
    init {
        reset()
        AutoDeliveryManager.refreshIfStale()
        disposables.add(
            AutoDeliveryManager.subscriptionSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::postBundles)
        )
        // A ServiceFlag for the current service triggers reset; flags for other services are
        // ignored.
        disposables.add(RxBus.getInstance().ofType(ServiceFlag::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(::onBillingChanged))
        disposables.add(RxBus.getInstance().ofType(ServicePair::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(::onServiceChanged))
        // Done last, so the bus listeners above are already in place when the first loads start.
        val currentService = AppContainer.peekInstance().account.currentService
        if (currentService != null) {
            setService(currentService)
        }
    }

    private fun toBillingInfo(it: SparseArray<RegistrationField>): BillingInfoUiData {
        return RegistrationConfig.toBillingInfo(it)
    }

    /**
     * The listener is the Resource captured when the load started; the result is applied only if
     * billingInfo still equals it (==). This way a reset or a newer load that changed the value
     * wins.
     */
    private fun onBillingInfoLoaded(listener: Resource<BillingInfoUiData>?, data: BillingInfoUiData) {
        if (listener == billingInfo.value) {
            billingInfo.value = Resource.Success(data)
        }
    }

    private fun onBillingInfoError(listener: Resource<BillingInfoUiData>?, throwable: Throwable) {
        if (listener == billingInfo.value) {
            billingInfo.value = throwable.toFailedResultWithManager(resourcesManager)
        }
    }

    private fun loadSubscriptions(service: Service) {
        val subscription = pendingRequest

        if (subscription != null) {
            throw NullPointerException()
        }

        if (isPremium) {
            subscription!!
            throw NullPointerException()
        } else {
            // Seeded with an empty Success list, so combineLatest emits as soon as purchaseManager
            // does, and this branch always combines with an empty bundle list.
            val bundleProductsMonitor = BehaviorSubject.createDefault<Resource<List<Pair<UserBundleProduct, Bundle>>>>(
                Resource.Success(listOf<Pair<UserBundleProduct, Bundle>>())
            )

            serviceDisposables.add(
                Observable
                    .combineLatest(
                        purchaseManager.subscribeTo(service),
                        bundleProductsMonitor,
                        ::combineResources
                    )
                    .subscribe {
                        // There is no observeOn here; onSubscriptionsLoaded uses postValue, so
                        // emissions may come from any thread.
                        onSubscriptionsLoaded(service, it)
                    }
            )
        }
    }

    /**
     * The checks run in order, so Empty beats Loading, Loading beats Error and Error beats
     * Success. For example, t1 Loading with t2 Error gives Loading. On Success, only pairs whose
     * bundleProduct isFeatured are kept.
     */
    private fun combineResources(t1: Resource<IssueAccessState>, t2: Resource<List<Pair<UserBundleProduct, Bundle>>>): Resource<CompositeViewModel> {
        if (t1.isEmpty || t2.isEmpty) {
            return Resource.Empty()
        }

        if (t1.isLoading() || t2.isLoading()) {
            return Resource.Loading()
        }

        if (t1.isError() || t2.isError()) {
            return Resource.Failure(t1.messageOf(t2), t1.isRecoverable(t2))
        }

        if (t1.isLoaded() && t2.isLoaded()) {
            return Resource.Success(
                CompositeViewModel(
                    userSubscription = t1.data,
                    bundleSubscriptions = (t2.data!!).filter { (userProduct, _) ->
                        userProduct.bundleProduct.isFeatured
                    }
                )
            )
        }

        // Reached when neither input is empty, loading or failed, but they are not both loaded.
        return Resource.Empty()
    }

    private fun onSubscriptionsLoaded(service: Service, subscriptions: Resource<CompositeViewModel>) {
        // Drops results that belong to a service other than the current one.
        if (getService() == service) {
            this.subscriptions.postValue(subscriptions)
        }
    }

    private fun setService(service: Service) {
        // Assigned before the loads start, because updateHasService and the result callbacks
        // compare against this field.
        this.service = service
        updateHasService()
        loadBillingInfo(service)
        loadSubscriptions(service)
    }

    private fun updateHasService() {
        // For example, a service set with isActive false gives true; with no service, or with an
        // active service, it gives false.
        isLoading.value = service != null && !hasActiveService()
    }

    private fun postBundles(result: Resource<List<AutoDeliverySubscription>>) {
        // Bundle updates are ignored while no service is set, that is, after reset or before any
        // service.
        if (getService() != null) {
            bundles2.postValue(result)
        }
    }

    private fun onBillingChanged(billingChange: ServiceFlag) {
        if (billingChange.getService() == getService()) {
            reset()
        }
    }

    private fun onServiceChanged(servicePair: ServicePair) {
        // Switches only to a first service that is trial-eligible; any other pair leaves the
        // current state unchanged.
        if (servicePair.first.isTrialEligible) {
            setService(servicePair.first)
        }
    }

    /**
     * Returns every LiveData to Empty or false and cancels the per-service work, but keeps the bus
     * and AutoDeliveryManager listeners running.
     */
    private fun reset() {
        service = null
        subscriptions.value = Resource.Empty()
        billingInfo.value = Resource.Empty()
        isLoading.value = false
        isRefreshing.value = false
        bundles2.value = Resource.Empty()
        serviceDisposables.clear()
    }

    private fun loadBillingInfo(service: Service) {
        // Needs billingInfo to be non-null; reset guarantees this by setting it to Empty. The
        // Loading value set here is the one captured next.
        billingInfo.value = billingInfo.value!!.toLoading()
        val thisListener = billingInfo.value
        serviceDisposables.add(
            repository
                .getUserProfileSparseArray(service)
                .map(::toBillingInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onBillingInfoLoaded(thisListener, it) },
                    { onBillingInfoError(thisListener, it) }
                )
        )
    }

    /**
     * Clears both the long-lived listeners and any in-flight per-service loads.
     */
    override fun onCleared() {
        this.disposables.clear()
        this.serviceDisposables.clear()
    }

    fun hasActiveService(): Boolean {
        // True only when a service is set and its isActive flag is true.
        return service != null && service!!.isActive
    }

    fun getService(): Service? {
        return service
    }

    /**
     * Compared by value over both fields, with nulls allowed. hashCode mixes them as 31 *
     * hash(userSubscription) + hash(bundleSubscriptions), so two instances with both fields null
     * hash to 0 and are equal.
     */
    class CompositeViewModel(
        private val userSubscription: IssueAccessState?,
        private val bundleSubscriptions: List<Pair<UserBundleProduct, Bundle>>?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CompositeViewModel) return false
            if (userSubscription != other.userSubscription) return false
            if (bundleSubscriptions != other.bundleSubscriptions) return false
            return true
        }

        override fun hashCode(): Int {
            var result = userSubscription?.hashCode() ?: 0
            result = 31 * result + (bundleSubscriptions?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "CompositeViewModel(userSubscription=$userSubscription, bundleSubscriptions=$bundleSubscriptions)"
        }
    }
}
