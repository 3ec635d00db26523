package com.evsanor.sdk.r

import androidx.lifecycle.Observer
import com.evsanor.sdk.PressReader

class RunnableDispatcher {
    private val runnables = HashSet<Runnable>()
    private val disposables = g.b.e0.a()
    private val observer = Observer<Boolean> {
        dispatch()
    }

    /**
     * Runs each registered runnable through PressReader.execute. The set keeps a runnable from
     * being registered twice.
     */
    private fun dispatch() {
        PressReader.execute {
            for (runnable in runnables) {
                runnable.run()
            }
        }
    }
}
