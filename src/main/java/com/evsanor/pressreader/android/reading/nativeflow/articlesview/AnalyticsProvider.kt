/*
 * Exposes a tracker dispatcher that is read from the app container on every access and never
 * cached here.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.di.AppContainer

class AnalyticsProvider {
    val analyticsTracker: TrackerDispatcher
        get() {
            return AppContainer.peekInstance()
                .permissionsAdapter
        }

}
