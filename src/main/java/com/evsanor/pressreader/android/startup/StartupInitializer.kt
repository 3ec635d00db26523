package com.evsanor.pressreader.android.startup

import android.content.Context
import com.evsanor.pressreader.android.f2.d.initJoda

/**
 * Libraries that must be set up before anything else runs; AppContainer calls init first thing.
 */
object StartupInitializer {
    fun init(context: Context) {
        initJoda(context)
    }
}
