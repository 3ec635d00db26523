package com.evsanor.pressreader.android.reading.nativeflow.events

import com.evsanor.pressreader.android.core.NDWrapper

/**
 * In this base class every member is a no-op or returns false. Subclasses must override them to
 * get any behaviour.
 */
open class FlowEvents {

    open fun load(position: Int, traceEnabled: Boolean, onError: Runnable) {}

    open fun isEnabledFor(position: Int): Boolean = false

    open val isActive = false
    open fun reset() {}

    open val visibilitySubject: g.b.l0.a<Boolean> = g.b.l0.a.i0()
    open val activitySubject: g.b.l0.a<Boolean> = g.b.l0.a.i0()
    open val errorSubject: g.b.l0.a<NDWrapper<Throwable?>> = g.b.l0.a.i0()


    companion object {
        // @JvmStatic lets Java call FlowEvents.getInstance() directly.
        @JvmStatic
        val instance = FlowEvents()
    }
}
