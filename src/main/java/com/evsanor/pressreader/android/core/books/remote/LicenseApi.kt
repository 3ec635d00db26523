/*
 * Requests a DRM license for one piece of book content from the bookServices endpoint. It posts a
 * JSON body that names the device by hashCodeOfDeviceId and reads the response into a License with
 * Moshi.
 */
package com.evsanor.pressreader.android.core.books.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.evsanor.pressreader.android.core.config.DeviceIdentifier
import com.evsanor.pressreader.android.core.net.ApiRequest
import com.evsanor.pressreader.android.core.resources.ResourceCategory
import com.evsanor.pressreader.android.core.utils.MoshiHolder
import io.reactivex.Single

class LicenseApi(
    private val serviceManager: ServiceRepository,
    private val generalInfo: DeviceIdentifier,
) {
    fun fetchLicense(bookContentId: String): Single<License> {

        val request = ApiRequest(
            ResourceCategory.bookServices.getFirstUrl(),
            serviceManager.defaultService,
            "v1/content/${bookContentId}/license"
        )

        val body = JsonObject()
        // String interpolation sends the hash as a JSON string rather than a number. For example,
        // a hash of 42 goes out as "42".
        body.addProperty("deviceKey", "${generalInfo.hashCodeOfDeviceId()}")

        return request.setJsonBody(body).post().map { parseLicense(it) }
    }

    private fun parseLicense(json: JsonElement): License? =
        MoshiHolder.moshi.adapter(License::class.java)
            .fromJson(json.toString())

    companion object
}
