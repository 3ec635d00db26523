/*
 * List item of type 25 holding interests, with a null token and an item id from hashCode().
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import com.evsanor.pressreader.android.core.models.Interest

class InterestsItem(val interests:List<Interest>) : ListItem {
    override fun getItemId() = hashCode().toLong()
    override fun getToken(): String? = null
    override fun getType() = 25
}
