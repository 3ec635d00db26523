/*
 * Fetches the subscription list for a service and shares one in-flight request per service through
 * a pending-request cache. getSubscriptions is the entry point. Unless forced, it reuses a stored
 * Single. Otherwise it builds one that either calls the list directly or first asks for trial
 * eligibility to get a promo code. getSubscriptionList emits an empty list when the IAP feature
 * flag is off.
 */
package com.evsanor.pressreader.android.core.net.repository

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi
import com.evsanor.pressreader.android.core.net.injection.SubscriptionRequests
import com.evsanor.pressreader.android.core.net.cache.SubscriptionCache
import com.evsanor.pressreader.android.core.net.parser.SubscriptionParser
import com.evsanor.pressreader.android.network.activation.ActivationSuccess
import com.evsanor.pressreader.android.network.activation.DqError
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.registration.Subscription
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SubscriptionRepository internal constructor(
    private val dqDataSource: SubscriptionRequests,
    private val cacheDataSource: SubscriptionCache,
    private val trialEligibilityService: TrialEligibilityApi,
    private val mapper: SubscriptionParser,
    private val appConfiguration: AppConfig
) {
    private fun mapSubscriptionResponse(response: DqResponse): List<Subscription> {
        return when (val networkResponse = response.response) {
            is ActivationSuccess -> {
                mapper.parse(networkResponse.xml)
            }
            else -> throw (networkResponse as DqError).exception
        }
    }

    fun getSubscriptionList(service: Service, promoCode: String?): Single<List<Subscription>>{
        // With IAP disabled no request is sent and an empty list is emitted at once.
        return if (appConfiguration.featureFlags.isIapAllowed) {
            dqDataSource.fetchSubscriptions(service, promoCode)
                .map { mapSubscriptionResponse(it) }
                .observeOn(Schedulers.io())
        } else {
            Single.just(emptyList<Subscription>())
        }
    }

    fun getSubscriptions(service: Service, forceRefresh: Boolean):Single<List<Subscription>> {
        val pendingRequest = cacheDataSource.getPending(service)
        return if (pendingRequest == null || forceRefresh) {
            // In SDK mode the eligibility call is skipped and no promo code is sent. This Single
            // is stored without cache() or error cleanup.
            val resultRequest = if (appConfiguration.appMode.isSdkMode) {
                getSubscriptionList(service, null)
            } else {
                // The promo code is used only when eligible is true; otherwise null is sent. On
                // error the pending entry is removed so the next call builds a fresh request.
                // cache() lets later subscribers share one result.
                trialEligibilityService.fetchTrialEligibility(service)
                    .flatMap { eligibilityResponse ->
                        val promoCode = if (eligibilityResponse.eligible) eligibilityResponse.promoCode else null
                        getSubscriptionList(service, promoCode)
                    }
                    .doOnError { cacheDataSource.removePending(service) }
                    .cache()
            }
            // Stored before anyone subscribes, so later callers for the same service receive this
            // same Single.
            cacheDataSource.addPending(service, resultRequest)
            resultRequest
        } else {
            pendingRequest
        }
    }
}
