/*
 * Combines connectivity, hot-zone state, the current account's plan and a remote feature flag into
 * one boolean. The result is published on isEnabled and pushed into the repository's per-type
 * flags. Construction seeds the subject with false, then subscribes to hot-zone changes, service
 * reachability and three bus event types; each of these goes through refreshAfterServiceLoad or
 * update, and both end in updateEnabledState. When the current service has no payment method yet,
 * the recalculation waits until its subscription status arrives. Bus events are observed on the
 * main thread, and their errors are dropped.
 */
package com.evsanor.pressreader.android.core.autotranslate

import android.util.Pair
import com.evsanor.pressreader.android.core.IssueAccessState
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.events.ServiceEvent
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager
import com.evsanor.pressreader.android.core.hotzone.model.HotZone
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

// Encapsulates UI gating for auto-translate (offline, hotzone, plans) and exposes a single enabled stream.
class AutoTranslationCoordinator(
        private val reachabilityService: ServiceReachabilityChecker,
        private val hotzoneController: HotZoneManager,
        private val appConfiguration: AppConfig,
        val autoTranslationRepository: AutoTranslationRepository
) {

    /**
     * Holds the latest computed value, which a BehaviorSubject replays to each new subscriber.
     */
    private val enabledSubject = BehaviorSubject.create<Boolean>()

    /**
     * Collects every subscription made here, including each subscription-status request started by
     * refreshAfterServiceLoad.
     */
    private val disposables = CompositeDisposable()
    val isEnabled: BehaviorSubject<Boolean> = enabledSubject

    init {
        // Ensure we emit something on subscribe
        enabledSubject.onNext(false)
        subscribeHotzone()
        subscribeReachability()

        // ServiceEvent, ServicePair and LayoutPlaceholder all trigger the same refresh, and the
        // empty error handlers ignore failures.
        disposables.add(
                RxBus.getInstance()
                        .ofType(ServiceEvent::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    refreshAfterServiceLoad()
                                },
                                {
                                }
                        )
        )

        disposables.add(
                RxBus.getInstance()
                        .ofType(ServicePair::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    refreshAfterServiceLoad()
                                },
                                {
                                }
                        )
        )

        disposables.add(
            RxBus.getInstance()
                .ofType(LayoutPlaceholder::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        refreshAfterServiceLoad()
                    },
                    {
                    }
                )
        )

    }

    private fun refreshAfterServiceLoad() {
        val service = AppContainer.peekInstance().account.currentService
        // A current service without a payment method means plan data is not loaded yet, so the
        // state is recomputed only once its subscription status emits. With no service, or with a
        // payment method already present, it is recomputed at once.
        if (service != null && service.paymentMethod == null) {
            disposables.add(
                    SubscriptionApi.observeSubscriptionStatus(service)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { state -> onServiceDetails(state) }
            )
        } else {
            update()
        }
    }

    private fun onServiceDetails(it: IssueAccessState?) {
        // A null status leaves the published state as it is.
        if (it != null) {
            update()
        }
    }

    private fun updateEnabledState() {
        // Example: online, hot zone inactive, subscribed on a non-free build and translate flag on
        // gives true, while being offline alone gives false.
        val enabled = !isOffline() && (isHotzoneOpen() || canUseAutoTranslate()) && isAutoTranslateConfigEnabled()
        // Emits only when the value changes, but the repository flags are refreshed on every call.
        if (enabledSubject.value != enabled) enabledSubject.onNext(enabled)

        autoTranslationRepository.applyFeatureFlags(enabled)
    }

    private fun update() {
        updateEnabledState()
    }

    private fun canUseAutoTranslate(): Boolean {
        val service = AppContainer.peekInstance().account.currentService
        // Grants use when a subscribed payment method is present on a non-free build with a
        // current service, or when the current service's payment method is a trial, whatever the
        // build.
        return !appConfiguration.oemBuildParams.isFreeApp && service != null && service.paymentMethod?.subscribed == true || service?.paymentMethod?.trial == true
    }

    private fun subscribeHotzone() {
        disposables.add(
            hotzoneController.subscribe(
                HotZoneManager.HotZoneObserver { onHotzonePair(it) },
            )
        )
    }

    private fun onHotzonePair(it: Pair<HotZone, Boolean>) {
        // An active hot zone enables the feature regardless of plan, so no plan lookup is needed;
        // otherwise plan data may be required first.
        if (isHotzoneOpen()) {
            update()
        } else {
            refreshAfterServiceLoad()
        }
    }

    private fun subscribeReachability() {
        disposables.add(
                reachabilityService.observeServices(
                        ServiceReachabilityChecker.ServicesConsumer { onReachabilityList(it) }
                )
        )
    }

    private fun onReachabilityList(it: MutableList<Service>) {
        refreshAfterServiceLoad()
    }

    private fun isHotzoneOpen() = hotzoneController.state.isActive

    /**
     * isOffline reports whether the checker has a reachable offline service.
     */
    private fun isOffline() = reachabilityService.hasReachableOfflineService()

    private fun isAutoTranslateConfigEnabled() = appConfiguration.featureFlags.isTranslateEnabled
}
