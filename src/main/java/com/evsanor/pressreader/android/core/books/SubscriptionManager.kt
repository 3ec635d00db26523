/*
 * Tracks the subscription state of each service as a BehaviorSubject of
 * Resource<IssueAccessState>, kept in a map keyed by service. Four RxBus event types are handled
 * on the main thread. A service change prunes and fetches, a removal flag prunes, a loaded
 * subscription is pushed to an existing subject, and a service update resets and refetches.
 * subscribeTo creates a subject on demand and starts a request only when the current value is idle
 * or an error. Results are published only while the service still has an entry, so pruned services
 * get no late updates.
 */
package com.evsanor.pressreader.android.core.books

import android.content.Context
import com.evsanor.pressreader.android.core.IssueAccessState
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.events.ServiceEvent
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.events.TrialEligibilityHolder
import com.evsanor.pressreader.android.core.events.UserSubscriptionLoadedEvent
import com.evsanor.pressreader.android.core.isIdleOrError
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.extensions.toFailedResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class SubscriptionManager(
    val context: Context,
    private val serviceManager: ServiceRepository
) {
    private val disposables = CompositeDisposable()
    /**
     * Every subject starts with Resource.Empty, so value!! in subscribeTo never sees null.
     */
    private val subjects =
        HashMap<Service, BehaviorSubject<Resource<IssueAccessState>>>()

    init {
        disposables.add(RxBus.getInstance().ofType(ServicePair::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                refreshOnServiceChange(it)
            })

        disposables.add(RxBus.getInstance().ofType(ServiceFlag::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                clearOnServiceRemoved(it)
            })

        disposables.add(RxBus.getInstance().ofType(UserSubscriptionLoadedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onSubscriptionUpdate(it)
            })

        disposables.add(RxBus.getInstance().ofType(ServiceEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onServiceUpdated(it)
            })
    }

    private fun refreshOnServiceChange(it: ServicePair) {
        pruneSubscriptions()
        val currentService = it.first
        subscribeTo(currentService)
    }

    private fun clearOnServiceRemoved(it: ServiceFlag) {
        pruneSubscriptions()
    }

    private fun onSubscriptionUpdate(it: UserSubscriptionLoadedEvent) {
        // Creates no subject; an event for a service nobody asked about is dropped.
        findSubject(it.service)?.onNext(Resource.Success(it.status))
    }

    private fun onServiceUpdated(it: ServiceEvent) {
        // Empty is published first so observers drop the old state before subscribeTo decides
        // whether to fetch.
        getOrCreateSubject(it.service).onNext(Resource.Empty())
        subscribeTo(it.service)
    }

    // Drops subjects of services that are no longer registered
    fun pruneSubscriptions() {
        val services = serviceManager.allServices
        // Removal goes through the iterator, since removing from the map inside the loop would
        // throw ConcurrentModificationException. Example: with registered services A and B, an
        // entry for C is dropped.
        subjects.iterator().let { iterator ->
            while (iterator.hasNext()) {
                if (!services.contains(iterator.next().key)) {
                    iterator.remove()
                }
            }
        }
    }

    fun subscribeTo(service: Service): BehaviorSubject<Resource<IssueAccessState>> {
        val subscriptionSubject = getOrCreateSubject(service)
        if (subscriptionSubject.value!!.isIdleOrError()) {
            fetchSubscription(service, subscriptionSubject)
        }
        return subscriptionSubject
    }

    fun getOrCreateSubject(service: Service): BehaviorSubject<Resource<IssueAccessState>> {
        return findSubject(service) ?: BehaviorSubject
            .createDefault<Resource<IssueAccessState>>(Resource.Empty())
            .also {
                subjects[service] = it
            }
    }

    fun findSubject(service: Service): BehaviorSubject<Resource<IssueAccessState>>? {
        return subjects[service]
    }

    fun getCurrentValue(service: Service?): Resource<IssueAccessState>? {
        return if (service == null) {
            null
        } else {
            // Null both for a null service and for one without a subject.
            findSubject(service)?.value
        }
    }

    private fun fetchSubscription(
        service: Service,
        subject: BehaviorSubject<Resource<IssueAccessState>>,
    ) {
        // Loading is published before the request, so observers see progress at once.
        subject.onNext(Resource.Loading())

        disposables.add(
            SubscriptionApi.getSubscriptionStatusSingle(service)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A service pruned while the request ran gets no update and no bus post.
                    if (subjects.containsKey(service)) {
                        subject.onNext(Resource.Success(it))
                        // Each success also posts a TrialEligibilityHolder with null on RxBus.
                        RxBus.getInstance().post(TrialEligibilityHolder(null))
                    }
                },
                {
                    if (subjects.containsKey(service)) {
                        subject.onNext(it.toFailedResult(context))
                    }
                }
            )
        )
    }
}
