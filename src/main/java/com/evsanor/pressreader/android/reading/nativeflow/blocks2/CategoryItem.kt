/*
 * List item of type 23 holding hub categories and an optional title, with a null token and an item
 * id taken from hashCode().
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import com.evsanor.pressreader.android.publications.model.HubItem

class CategoryItem(val categories: List<HubItem.Category>, val title: String?) : ListItem {

    override fun getItemId() = hashCode().toLong()
    override fun getToken(): String? = null
    override fun getType() = 23
}
