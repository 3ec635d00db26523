package com.evsanor.sdk.tracking

import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker

/**
 * A host-supplied analytics tracker, passed to PressReader through Params. SdkBootstrap adds the
 * tracker it creates to the app's tracker dispatcher.
 */
interface Tracker {
    fun createTracker(): AnalyticsTracker
}
