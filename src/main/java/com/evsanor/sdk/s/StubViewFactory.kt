/*
 * Fills the personalization slot with a no-op source: it reports itself unavailable, always holds
 * an empty resource, and creates a blank view in the parent's context.
 */
package com.evsanor.sdk.s

import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.personalization.BooleanProvider
import com.evsanor.pressreader.android.personalization.PersonalizationSource

internal class StubViewFactory : PersonalizationSource {
    override fun createView(parent: ViewGroup, listener: PersonalizationSource.Listener, trackingPageName: AnalyticsTracker.Tab): View {
        return View(parent.context)
    }

    override fun getItemState(): Resource<out BooleanProvider> = Resource.Empty()

    override fun isAvailable(): Boolean = false

    /**
     * Invokes the callback at once with the empty state and never again; a null callback is
     * ignored.
     */
    override fun observeItemState(callback: ((Resource<out BooleanProvider>) -> Unit)?) {
        callback?.invoke(getItemState())
    }
}
