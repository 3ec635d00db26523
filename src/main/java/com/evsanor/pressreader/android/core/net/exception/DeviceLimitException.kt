/*
 * Carries the account's device list and username with a response error, storing both in a Bundle
 * under the keys devices and username so they can be passed on.
 */
package com.evsanor.pressreader.android.core.net.exception

import android.os.Bundle
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice

class DeviceLimitException(
    responseErrorCode: Int,
    responseErrorMessage: String?,
    devices: ArrayList<AccountDevice>?,
    username: String?
) : ResponseException(responseErrorCode, responseErrorMessage) {
    val extras = Bundle()

    fun setDevices(devices: ArrayList<AccountDevice>?) = extras.putParcelableArrayList("devices", devices)

    fun setUsername(username: String?) = extras.putString("username", username)

    /**
     * Runs after extras is created, because properties and init blocks run in declaration order.
     */
    init {
        setDevices(devices)
        setUsername(username)
    }
}
