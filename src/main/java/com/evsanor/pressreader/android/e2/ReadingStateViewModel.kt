/*
 * Turns the shared flow events' activity, visibility and error values into one Boolean state that
 * the UI can observe. The state is set once at construction. It is then recomputed on the main
 * thread each time any of the three subjects emits, and each recompute reads all three current
 * values rather than the emitted one.
 */
package com.evsanor.pressreader.android.e2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.Optional
import com.evsanor.pressreader.android.reading.nativeflow.events.FlowEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ReadingStateViewModel : ViewModel() {

    private val stateLiveData = MutableLiveData<Boolean>()
    val state get() = stateLiveData
    private val disposables = CompositeDisposable()

    init {
        stateLiveData.value = canShowContent()
        subscribeToFlows()
        // Reset runs only after the initial state is computed and the subscriptions exist, and
        // only when neither visibility nor activity is set.
        if (isIdle()) FlowEvents.instance.reset()
    }

    private fun isIdle(): Boolean {
        val isVisible = FlowEvents.instance.visibilitySubject.value ?: false
        val isActivity = FlowEvents.instance.activitySubject.value ?: false
        return !isVisible && !isActivity
    }

    private fun canShowContent(): Boolean {
        val isVisible = FlowEvents.instance.visibilitySubject.value ?: false
        val isActivity = FlowEvents.instance.activitySubject.value ?: false
        val error = FlowEvents.instance.errorSubject.value?.value
        // Activity wins over everything. Otherwise content shows only when not visible and no
        // error is held, so visible true with activity false gives false.
        return isActivity || (!isVisible && error == null)
    }

    private fun subscribeToFlows() {
        disposables.add(FlowEvents.instance.activitySubject.observeOn(AndroidSchedulers.mainThread()).subscribe(::onLoadingChanged))
        disposables.add(FlowEvents.instance.visibilitySubject.observeOn(AndroidSchedulers.mainThread()).subscribe(::onStateChanged))
        disposables.add(FlowEvents.instance.errorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(::onErrorChanged))
    }

    private fun onLoadingChanged(value: Boolean?) {
        if (value != null) stateLiveData.value = canShowContent()
    }

    private fun onStateChanged(value: Boolean?) {
        if (value != null) stateLiveData.value = canShowContent()
    }

    private fun onErrorChanged(value: Optional<Throwable?>?) {
        if (value != null) stateLiveData.value = canShowContent()
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
