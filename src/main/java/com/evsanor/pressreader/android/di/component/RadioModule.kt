package com.evsanor.pressreader.android.di.component

import android.content.ComponentName
import android.content.Context
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.tracking.ViewTimer
import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.v2.service.RadioPlaybackController
import com.evsanor.pressreader.android.radio.v2.service.RadioService

class RadioModule {

    /**
     * The controller targets RadioService by explicit component, built from the application
     * context.
     */
    fun radioManager(applicationContext: Context): RadioPlaybackController =
        RadioPlaybackController(
            applicationContext,
            ComponentName(
                applicationContext,
                RadioService::class.java
            )
        )

    /**
     * Hands back the AppContainer's shared instance rather than creating one.
     */
    fun settings(): ServiceRepository {
        return AppContainer.peekInstance().account
    }

    /**
     * Each call makes a new timer with a batch from ReadingBatch.createRadio().
     */
    fun viewTimer(): ViewTimer =
        ViewTimer(
            ReadingBatch.createRadio(),
            AppContainer.peekInstance().securityProvider
        )
}
