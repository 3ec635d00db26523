package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.a0
import androidx.lifecycle.s

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.catalog.CatalogUpdater
import com.evsanor.pressreader.android.core.events.CatalogIssues
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.di.ServiceLocator
import com.evsanor.pressreader.android.eventbus.RxBus

class ServiceSwitchViewModel : a0() {

    val loading = s<Boolean>()
    val state = s<ViewState>()
    private val disposables = g.b.e0.a()

    init {
        loading.p(false)

        disposables.b(RxBus.instance.ofType(ServicePair::class.java)
                .B(g.b.d0.b.a.a())
                .L { onServiceAdded(it) })
        disposables.b(RxBus.instance.ofType(ServiceFlag::class.java)
                .B(g.b.d0.b.a.a())
                .L { onServiceRemoved(it) })
    }

    private fun onServiceAdded(event: ServicePair) {
        // A null service or one not trial-eligible loads nothing.
        if (event.service?.isTrialEligible == true) {
            loadCatalog(event.service)
        }
    }

    private fun onServiceRemoved(event: ServiceFlag) {
        onCatalogRemoved(event.service)
    }

    private fun loadCatalog(service: Service) {
        val catalog = CatalogRegistry.getCatalog(service) ?: return

        // A catalog with local items waits for an issues event before resetting. Any other catalog
        // resets at once.
        if (catalog.hasLocalItems()) {
            loading.m(true)

            // Waits for the first catalog issues event, falling back to an empty one.
            disposables.b(RxBus.instance.ofType(CatalogIssues::class.java)
                    .s(CatalogIssues(catalog, emptyList()))
                    .D(g.b.d0.b.a.a())
                    .K { t1, t2 -> onCatalogLoaded(catalog, catalog, t1, t2) })

        } else {

            onCatalogSelected(catalog.service)
        }
    }

    /**
     * An event for a different catalog, or an error with no event, leaves loading true and
     * publishes no reset.
     */
    private fun onCatalogLoaded(catalog: CatalogUpdater, updater: CatalogUpdater, i: CatalogIssues?, e: Throwable?) {
        if (i?.catalog == catalog) {
            loading.p(false)

            onCatalogSelected(updater.service)
        }
    }

    private fun onCatalogSelected(service: Service) {
        // Both selection and removal publish the same reset whatever the service.
        publishReset()
    }

    private fun onCatalogRemoved(service: Service) {
        publishReset()
    }

    private fun publishReset() {
        // Each reset publishes Refresh and then null.
        state.p(ViewState.Refresh())
        state.p(null)
    }

    override fun g() {
        super.g()
        disposables.e()
    }

    fun reloadCatalog() {
        val service = ServiceLocator.getInstance().serviceManager.getActiveService()
        // With no active service, nothing is reloaded and loading is left unchanged.
        if (service != null) {
            loadCatalog(service)
        }
    }
}
