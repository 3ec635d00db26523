/*
 * Declares injection entry points for the playback view and the radio service, with one shared
 * provider held in the companion.
 */
package com.evsanor.pressreader.android.di.component

import com.evsanor.pressreader.android.di.ui.AudioPlayerController
import com.evsanor.pressreader.android.radio.v2.service.RadioService

interface RadioComponentProvider {

    fun injectPlaybackView(instance: AudioPlayerController)

    fun injectRadioService(instance: RadioService)

    companion object Companion {

        // Reading this before it is assigned throws UninitializedPropertyAccessException.
        lateinit var component: RadioComponentProvider
    }
}
