/*
 * Turns the repository's latest-issue publications for one catalog and service into IssueDateInfo
 * lists and republishes them through a BehaviorSubject, so late subscribers still get the last
 * value. Building the pager starts the first load and a listener on the event bus. Each service
 * change drops the running load and starts a new one for the new service. release stops both, and
 * the pager receives nothing afterwards.
 */
package com.evsanor.pressreader.android.calendar.model

import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.Date

/**
 * Loads issue dates for catalogId under the current service and publishes them to issuesSubject.
 * It loads again whenever a ServicePair event arrives, until released.
 */
class IssuesPager(val catalogId: String, private val repository: LatestIssuesRepository) {

    /**
     * This class never reads it; CalendarPopup writes it on selection and hands it back to the
     * calendar on each render.
     */
    var selectedDate: Date? = null

    private val subscriptions = CompositeDisposable()
    /**
     * Kept apart from subscriptions so a service change can drop only the load while the bus
     * listener stays active.
     */
    private val loadSubscription = CompositeDisposable()
    /**
     * Read once at construction; refresh and isDateAvailable use service!!, so a null current
     * service throws here.
     */
    private var service: Service? = AppContainer.peekInstance().account.currentService

    val issuesSubject: BehaviorSubject<Resource<List<IssueDateInfo>>> = BehaviorSubject.create()

    init {
        refresh()

        subscriptions.add(RxBus.getInstance().ofType(ServicePair::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            onServiceChanged(it)
        })
    }

    private fun onServiceChanged(event: ServicePair) {
        // Cleared before the swap so results still arriving from the old service's subject are no
        // longer published.
        loadSubscription.clear()
        service = event.first
        refresh()
    }

    private fun refresh() {
        loadSubscription.add(
            repository.obtainLatestIssuesSubject(service!! to catalogId).also { repository.loadFirstPage(service!! to catalogId) }.map { mapIssues(it) }.subscribe {
                publishIssues(it)
            }
        )
    }

    private fun mapIssues(resource: Resource<List<Publication>>): Resource<List<IssueDateInfo>> {
        // withData keeps the resource's state and swaps the list; three publications give three
        // IssueDateInfo, and null data gives an empty list.
        return resource.withData(resource.data?.map {
            IssueDateInfo(it)
        } ?: emptyList())
    }

    private fun publishIssues(resource: Resource<List<IssueDateInfo>>) {
        issuesSubject.onNext(resource)
    }

    /** Stops the loads and the service-change listener, once the pager is no longer used. */
    fun release() {
        subscriptions.clear()
        loadSubscription.clear()
    }

    fun isDateAvailable(): Boolean {
        // True only when the repository's current data for this pair is non-null and non-empty.
        return repository.getLatestIssuesValue(service!! to catalogId).data?.isNotEmpty() == true
    }
}
