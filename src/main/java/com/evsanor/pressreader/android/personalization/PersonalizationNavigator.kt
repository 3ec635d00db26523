/*
 * Opens a banner screen by name through the app's navigator and clears that screen's per-user show
 * flag first. isScreenShown returns that need-to-show flag as stored, and markShown sets it to
 * false. After openScreen runs, isScreenShown reports false for that name.
 */
package com.evsanor.pressreader.android.personalization

import android.content.Context
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.di.AppContainer

class PersonalizationNavigator(private val context: Context) {

    fun openScreen(router: Router?, screenName: String) {
        ScreenFlags.markShown(screenName)

        val provider = AppContainer.peekInstance().themeHolder
        provider.openBanner(router, screenName)
    }

    companion object ScreenFlags {

        @JvmStatic
        fun isScreenShown(screenName: String): Boolean {
            return AppContainer.peekInstance().userProvider.isNeedShowOnboardingFinishedBanner(screenName)
        }

        fun markShown(screenName: String) {
            AppContainer.peekInstance().userProvider.setNeedShowOnboardingFinishedBanner(false, screenName)
        }
    }
}
