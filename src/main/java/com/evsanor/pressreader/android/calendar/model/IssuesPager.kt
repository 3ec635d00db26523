package com.evsanor.pressreader.android.calendar.model

import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus

import g.b.e0.CompositeDisposable
import g.b.l0.a

import java.util.Date

/**
 * Loads issue dates for catalogId under the current service and publishes them to issuesSubject.
 * It loads again whenever a ServicePair event arrives.
 */
class IssuesPager(val catalogId: String, private val repository: LatestIssuesRepository) {

    var selectedDate: Date? = null

    private val subscriptions = CompositeDisposable()
    private val loadSubscription = CompositeDisposable()
    private var service: Service? = AppContainer.peekInstance().account.currentService()

    val issuesSubject: a<Resource<List<IssueDateInfo>>> = a.i0()

    init {
        // The first load starts before the service-change listener is registered.
        refresh()

        subscriptions.b(RxBus.instance.ofType(ServicePair::class.java).B(g.b.d0.b.a.a()).L {
            onServiceChanged(it)
        })
    }

    private fun onServiceChanged(event: ServicePair) {
        // Loads live in loadSubscription, apart from subscriptions, so this step never touches the
        // event listener.
        loadSubscription.e()
        service = event.first
        refresh()
    }

    private fun refresh() {
        loadSubscription.b(
            repository.getIssues(service!! to catalogId).P { mapIssues(it) }.W {
                publishIssues(it)
            }
        )
    }

    private fun mapIssues(resource: Resource<List<Publication>>): Resource<List<IssueDateInfo>> {
        // A null list becomes an empty one, and each Publication maps to exactly one
        // IssueDateInfo.
        return resource.withData(resource.data?.map {
            IssueDateInfo(it)
        } ?: emptyList())
    }

    private fun publishIssues(resource: Resource<List<IssueDateInfo>>) {
        issuesSubject.c(resource)
    }

    fun isDateAvailable(): Boolean {
        // The answer depends on the service in use at call time, so it changes after a service
        // switch.
        return repository.hasIssues(service!! to catalogId)
    }
}
