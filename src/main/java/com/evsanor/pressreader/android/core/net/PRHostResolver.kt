package com.evsanor.pressreader.android.core.net

import android.net.Uri
import android.webkit.URLUtil
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.network.appinfo.TextTranslator

/**
 * Turns a server mode entry into the DeliveryQueue URL: a full URL (the productive server) is used
 * as it is, and a path such as "test/dq/services" is placed on the productive server's host, the
 * same way LocalDeliveryQueueServer places it on localhost.
 */
class PRHostResolver : TextTranslator {
    override fun translate(path: String?): String? {
        if (path.isNullOrEmpty() || URLUtil.isNetworkUrl(path)) {
            return path
        }
        val productive = Uri.parse(AppContainer.peekInstance().appContext.getString(StringIds.productive_server_url))
        return productive.buildUpon().encodedPath("/$path/DeliveryQueue.ashx").build().toString()
    }

    /**
     * There is one host only, so no resolution is ever in progress and no other server to switch
     * to.
     */
    override fun isRunning(): Boolean {
        return false
    }

    override fun isReady(): Boolean {
        return false
    }
}
