/*
 * Turns service events from the app-wide RxBus into Refresh signals on state, and raises loading
 * while an empty catalog is being filled. An added service that is trial eligible loads its
 * catalog, and a removed service resets at once. An empty catalog resets only after the first
 * matching CatalogIssues event, while a non-empty one resets immediately. All subscriptions share
 * one CompositeDisposable, which onCleared clears. reloadCatalog repeats the load for the
 * account's current service.
 */
package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.catalog.CatalogUpdater
import com.evsanor.pressreader.android.core.events.CatalogIssues
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ServiceSwitchViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val state = MutableLiveData<ViewState>()
    private val disposables = CompositeDisposable()

    init {
        loading.postValue(false)

        disposables.add(RxBus.getInstance().ofType(ServicePair::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onServiceAdded(it) })
        disposables.add(RxBus.getInstance().ofType(ServiceFlag::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onServiceRemoved(it) })
    }

    private fun onServiceAdded(event: ServicePair) {
        // The safe call skips events whose first value is null as well as services that are not
        // trial eligible.
        if (event.first?.isTrialEligible == true) {
            loadCatalog(event.first)
        }
    }

    private fun onServiceRemoved(event: ServiceFlag) {
        onCatalogRemoved(event.service)
    }

    private fun loadCatalog(service: Service) {
        // If no catalog is registered for the service, nothing changes, not even loading.
        val catalog = CatalogRegistry.getCatalog(service) ?: return

        // An empty catalog waits for an issues event before resetting. Any other catalog resets at
        // once.
        if (catalog.isCatalogEmpty()) {
            loading.value = true

            // Waits for the first issues event for this catalog, falling back to an empty one.
            disposables.add(RxBus.getInstance().ofType(CatalogIssues::class.java)
                    .filter { it.catalog == catalog }
                    .first(CatalogIssues(catalog, emptyList()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { issues, error -> onCatalogLoaded(catalog, catalog, issues, error) })

        } else {

            onCatalogSelected(catalog.service)
        }
    }

    private fun onCatalogLoaded(catalog: CatalogUpdater, updater: CatalogUpdater, issues: CatalogIssues?, error: Throwable?) {
        // On error issues is null, so loading stays true and no reset is published; the fallback
        // event carries the same catalog and passes.
        if (issues?.catalog == catalog) {
            loading.postValue(false)

            onCatalogSelected(updater.service)
        }
    }

    private fun onCatalogSelected(service: Service) {
        publishReset()
    }

    private fun onCatalogRemoved(service: Service) {
        publishReset()
    }

    private fun publishReset() {
        // Resetting to null right after Refresh lets current observers see one Refresh while later
        // observers only get null, which they must ignore.
        state.value = ViewState.Refresh()
        state.value = null
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    fun reloadCatalog() {
        // Without a current service the call does nothing.
        val service = AppContainer.peekInstance().account.currentService
        if (service != null) {
            loadCatalog(service)
        }
    }
}
