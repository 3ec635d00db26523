/*
 * Maps a path to a fixed DeliveryQueue.ashx endpoint on local port 8080, with the path as the
 * first URL segment. It always reports itself as neither running nor ready.
 */
package com.evsanor.pressreader.android.core.net

import com.evsanor.pressreader.android.network.appinfo.TextTranslator

class LocalDeliveryQueueServer : TextTranslator {
    override fun translate(path: String): String {
        return String.format("http://localhost:8080/%s/DeliveryQueue.ashx", path);
    }

    override fun isRunning(): Boolean {
        return false
    }

    override fun isReady(): Boolean {
        return false
    }

}
