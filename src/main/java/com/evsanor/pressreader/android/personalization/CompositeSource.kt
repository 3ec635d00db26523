/*
 * Shows the personalization item from the first source in the list that reports itself available,
 * and hands view creation and item state to that source. The choice is stored by isAvailable, so
 * isAvailable must return true before createView is called. When no source has been picked, item
 * state is a ready Success holding false. clearActiveSource drops the stored choice.
 */
package com.evsanor.pressreader.android.personalization

import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker

/**
 * Delegates to one of sources, chosen by isAvailable.
 */
class CompositeSource(private val sources: List<PersonalizationSource>) : PersonalizationSource {

    /**
     * Assigned only inside isAvailable, and reset to null by clearActiveSource.
     */
    private var activeSource: PersonalizationSource? = null

    override fun createView(
        parent: ViewGroup,
        listener: PersonalizationSource.Listener,
        trackingPageName: AnalyticsTracker.Tab
    ): View {
        // Throws NullPointerException unless isAvailable has returned true since creation or since
        // the last clearActiveSource.
        return activeSource!!.createView(parent, listener, trackingPageName)
    }

    override fun getItemState(): Resource<out BooleanProvider> {
        return activeSource?.getItemState() ?: Resource.Success(ConstantBooleanProvider(false))
    }

    override fun isAvailable(): Boolean {
        // List order sets priority: if both a and b are available, a is picked and b is never
        // asked.
        sources.forEach {
            if (it.isAvailable()) {
                activeSource = it
                return true
            }
        }

        return false
    }

    override fun observeItemState(listener: ((Resource<out BooleanProvider>) -> (Unit))?) {
        if (activeSource != null) {
            activeSource?.observeItemState(listener)
        } else {
            listener?.invoke(Resource.Success(ConstantBooleanProvider(false)))
        }
    }

    fun <T> findSource(type: Class<T>): T? {
        // Returns the first source that is an instance of type, or null if there is none.
        return sources.firstOrNull { type.isInstance(it) } as? T
    }

    fun clearActiveSource() {
        this.activeSource = null
    }
}
