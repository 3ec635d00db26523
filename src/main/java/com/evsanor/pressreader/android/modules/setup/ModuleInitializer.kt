package com.evsanor.pressreader.android.modules.setup

import com.evsanor.pressreader.android.di.AppContainer

/**
 * Sets up the app's optional modules once the container holds the SDK's managers. SdkBootstrap
 * calls it before the social sign-in module, which is found by reflection.
 */
object ModuleInitializer {
    fun initialize(appContainer: AppContainer) {
    }
}
