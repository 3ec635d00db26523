package com.evsanor.sdk.r

import androidx.lifecycle.Observer
import com.evsanor.sdk.PressReader
import io.reactivex.disposables.CompositeDisposable

class RunnableDispatcher {
    private val runnables = HashSet<Runnable>()
    private val disposables = CompositeDisposable()
    private val observer = Observer<Boolean> {
        dispatch()
    }

    /**
     * Runs each registered runnable through PressReader.runOnMainThread. The set keeps a runnable from
     * being registered twice.
     */
    private fun dispatch() {
        PressReader.runOnMainThread {
            for (runnable in runnables) {
                runnable.run()
            }
        }
    }
}
