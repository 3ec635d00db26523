/*
 * Contract for a personalization item that can say whether it applies, build its view, and report
 * its state as a Resource wrapping a BooleanProvider, either right away or through a listener.
 */
package com.evsanor.pressreader.android.personalization

import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker

interface PersonalizationSource {
    interface Listener

    fun createView(
        parent: ViewGroup,
        listener: Listener,
        trackingPageName: AnalyticsTracker.Tab
    ): View

    fun isAvailable(): Boolean
    fun getItemState(): Resource<out BooleanProvider>
    fun observeItemState(listener: ((Resource<out BooleanProvider>) -> (Unit))?)

    /**
     * Runs block only when the source is available. If the current state is already Success, block
     * runs immediately with its value. Otherwise it runs through observeItemState, once for each
     * update that carries data.
     */
    fun withLoadedItem(block: (BooleanProvider) -> Unit) {
        val state = getItemState()
        if (isAvailable()) {
            if (state is Resource.Success) {
                block.invoke(state.value)
            } else {
                observeItemState {
                    it.data?.let { block.invoke(it) }
                }
            }
        }
    }
}
