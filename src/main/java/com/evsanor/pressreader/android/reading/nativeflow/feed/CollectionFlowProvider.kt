/*
 * A BookmarksFlowSource for a collection that passes every constructor argument straight to the
 * superclass. With @JvmOverloads, Java callers can omit the trailing offlineMode and saveCacheMode
 * flags, which both default to false.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

class CollectionFlowProvider @JvmOverloads constructor(service: Service?,
                             profileId: String?,
                             collection: Collection?,
                             offlineMode: Boolean = false,
                             saveCacheMode: Boolean = false)
    : BookmarksFlowSource(service, profileId, collection, offlineMode, saveCacheMode) {
    /**
     * showHidden is private and never reassigned here, so needEndOfStream stays false.
     */
    private var showHidden = false

    override val needEndOfStream: Boolean
        get() = showHidden
}
