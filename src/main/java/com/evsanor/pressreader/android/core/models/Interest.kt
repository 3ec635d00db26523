/*
 * Holds one interest tag parsed from the personalization API and resolves its preview image URL.
 * fromJson is the validating way to build one. Equality and hashing use only id, so two instances
 * with the same id but different text count as one in sets and in list lookups.
 */
package com.evsanor.pressreader.android.core.models

import android.text.TextUtils
import com.google.gson.JsonObject
import com.evsanor.pressreader.android.json.JsonHelper
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import io.reactivex.Single

class Interest(val id: Int,
               val name: String,
               val description: String?,
               val imageId: String?) {

    /**
     * Waits for the first ServiceConfig that is emitted and builds the URL from it; if the source
     * completes without emitting, firstOrError fails the Single.
     */
    fun loadImageUrl(previewWidth: Int): Single<String> {

        return ServiceConfig
                .getInstance()
                .firstOrError()
                .map { buildImageUrl(previewWidth, it) }
    }

    private fun buildImageUrl(previewWidth: Int, cfg: ServiceConfig): String {
        // For example, a previewWidth of 200 yields downloadUrl, then imageId, then
        // "?encoding=png&width=200".
        return cfg.downloadUrl + imageId + "?encoding=png&width=" + previewWidth
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is Interest && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun hasDescription(): Boolean {
        // TextUtils.isEmpty treats null and an empty string alike, so both count as no
        // description.
        return !TextUtils.isEmpty(description)
    }

    override fun toString(): String {
        return "Interest(id=$id, name=$name, description=$description, imageId=$imageId)"
    }

    companion object {
        fun fromJson(json: JsonObject): Interest? {
            // The default of -1 together with the id <= 0 check rejects a missing, zero or
            // negative id. A missing displayName also returns null.
            val id = JsonHelper.getInt(json, "id", -1)
            val name = JsonHelper.getString(json, "displayName", null)
            if (id <= 0 || name == null) {
                return null
            }

            val description = JsonHelper.getString(json, "description", null)
            val imageId = JsonHelper.getString(json, "imageId", null)

            return Interest(id, name, description, imageId)
        }
    }
}
