/*
 * List item of type 16 wrapping PublicationData, with a null token and an item id taken from
 * hashCode().
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import com.evsanor.pressreader.android.hub.model.PublicationData

class HomeFlowModel(val data: PublicationData) : ListItem {
    override fun getItemId(): Long {
        return hashCode().toLong()
    }

    override fun getToken(): String? {
        return null
    }

    override fun getType(): Int {
        return 16
    }
}
