package com.evsanor.pressreader.android.e2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.reading.nativeflow.events.FlowEvents
import g.b.e0.a

class ReadingStateViewModel : ViewModel() {

    private val stateLiveData = MutableLiveData<Boolean>()
    val state get() = stateLiveData
    private val disposables = a()

    init {
        // Seeded before subscribing so observers get a state at once. Missing subject values count
        // as false.
        stateLiveData.value = canShowContent()
        subscribeToFlows()
        // Resets the shared flow events only when neither visibility nor activity is set.
        if (isIdle()) FlowEvents.instance.reset()
    }

    private fun isIdle(): Boolean {
        val isVisible = FlowEvents.instance.visibilitySubject.k0() ?: false
        val isActivity = FlowEvents.instance.activitySubject.k0() ?: false
        return !isVisible && !isActivity
    }

    private fun canShowContent(): Boolean {
        val isVisible = FlowEvents.instance.visibilitySubject.k0() ?: false
        val isActivity = FlowEvents.instance.activitySubject.k0() ?: false
        val error = FlowEvents.instance.errorSubject.k0()?.value
        // Content shows while active, or when not visible and no error is held. A null error ref
        // counts as no error.
        return isActivity || (!isVisible && error == null)
    }

    private fun subscribeToFlows() {
        disposables.b(FlowEvents.instance.activitySubject.R(g.b.d0.b.a.a()).W(::onLoadingChanged))
        disposables.b(FlowEvents.instance.visibilitySubject.R(g.b.d0.b.a.a()).W(::onStateChanged))
        disposables.b(FlowEvents.instance.errorSubject.R(g.b.d0.b.a.a()).W(::onErrorChanged))
    }

    private fun onLoadingChanged(value: Boolean?) {
        // Null emissions are ignored. Otherwise the state is recomputed from all three subjects,
        // not just the one that changed.
        if (value != null) stateLiveData.value = canShowContent()
    }

    private fun onStateChanged(value: Boolean?) {
        if (value != null) stateLiveData.value = canShowContent()
    }

    private fun onErrorChanged(value: MutableRef<Throwable>?) {
        if (value != null) stateLiveData.value = canShowContent()
    }

    override fun onCleared() {
        super.onCleared()
        disposables.e()
    }
}
