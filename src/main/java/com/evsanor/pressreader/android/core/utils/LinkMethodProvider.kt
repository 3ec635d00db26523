/*
 * Builds a MovementMethod whose link taps go through navigateToLink. That method swaps three fixed
 * internal URIs for URLs from the core services config and opens any other URI as given. The
 * config is read from AppContainer at tap time, so changed settings apply without recreating the
 * MovementMethod.
 */
package com.evsanor.pressreader.android.core.utils

import android.content.Context
import android.text.method.MovementMethod
import com.evsanor.pressreader.android.common.text.LinkMethodBase
import com.evsanor.pressreader.android.di.AppContainer

class LinkMethodProvider : LinkMethodBase() {
    companion object {
        private fun navigateToLink(context: Context, uri: String) {
            val config = AppContainer.peekInstance().coreServices
            var url: String? = uri
            // Internal pressreader:// links resolve to the configured URLs
            when (uri) {
                "pressreader://terms-of-use" -> url = config.aboutInfoSettings.legalUrl
                "pressreader://privacy" -> url = config.aboutInfoSettings.privacyPolicyUrl
                "pressreader://fair-usage" -> url = config.aboutInfoSettings.fairUsage
            }
            AppContainer.peekInstance().themeHolder.openLink(context, url)
        }

        /**
         * The lambda captures the given context, so the returned method keeps that context for as
         * long as it is held.
         */
        fun create(context: Context): MovementMethod =
            LinkMethodBase.create { navigateToLink(context, it) }
    }
}
