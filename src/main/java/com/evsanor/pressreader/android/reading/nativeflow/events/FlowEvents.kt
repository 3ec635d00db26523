/*
 * Base flow-events object whose methods do nothing, which reports inactive and disabled for every
 * position. Its BehaviorSubjects replay their latest value to new subscribers. Subclasses override
 * these members, and instance is one shared default.
 */
package com.evsanor.pressreader.android.reading.nativeflow.events

import com.evsanor.pressreader.android.core.Optional
import io.reactivex.subjects.BehaviorSubject

open class FlowEvents {

    open fun load(position: Int, traceEnabled: Boolean, onError: Runnable) {}

    open fun isEnabledFor(position: Int): Boolean = false

    open val isActive = false
    open fun reset() {}

    open val visibilitySubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    open val activitySubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    open val errorSubject: BehaviorSubject<Optional<Throwable?>> = BehaviorSubject.create()


    companion object {
        @JvmStatic
        val instance = FlowEvents()
    }
}
