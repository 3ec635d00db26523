/*
 * Reads tags from Gson objects and writes them into org.json objects under lowercase keys.
 */
package com.evsanor.pressreader.android.core.article

import com.google.gson.JsonObject
import com.evsanor.pressreader.android.json.JsonHelper
import org.json.JSONObject

data class Tag(
    val id: Int,
    val name: String,
    val weight: Double,
) {
    companion object {
        fun fromJson(json: JsonObject): Tag? {
            val id = JsonHelper.firstInt(json, 0, 0, "id", "Id")
            val name = JsonHelper.firstString(json, null, "displayName", "DisplayName")
            val weight = JsonHelper.firstDouble(json, 0.0, 0.0, "weight", "Weight")
            // An id of 0, which is also the fallback when no id key is found, or a missing display
            // name gives null instead of a Tag.
            return if (id != 0 && name != null) {
                Tag(id, name, weight)
            } else {
                null
            }
        }
    }

    fun toJson(json: JSONObject) {
        json.put("id", id)
        json.put("displayName", name)
        json.put("weight", weight)
    }
}
