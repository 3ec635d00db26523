/*
 * Shares in-flight subscription lookups between callers, keyed by user ID. addPending stores a
 * Single and replaces any earlier one for that user, getPending returns it or null, and
 * removePending drops it. The concurrent map lets these calls come from different threads.
 */
package com.evsanor.pressreader.android.core.net.cache

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.registration.Subscription
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds pending subscription results, keyed by the user ID of the service
 */
class SubscriptionCache {
    private val pendingResults: ConcurrentHashMap<Long, Single<List<Subscription>>> = ConcurrentHashMap()

    internal fun addPending(service: Service, result: Single<List<Subscription>>) {
        pendingResults[serviceKey(service)] = result
    }

    internal fun getPending(service: Service): Single<List<Subscription>>? {
        return pendingResults[serviceKey(service)]
    }

    fun serviceKey(service: Service) = service.userId

    internal fun removePending(service: Service) {
        pendingResults.remove(serviceKey(service))
    }
}
