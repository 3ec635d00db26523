/*
 * Device entry carrying last activity as a Date plus whether it is the current one.
 */
package com.evsanor.pressreader.android.devicemanagement.model

import java.util.Date

data class DeviceItem(
    val activationNumber: String,
    val clientNumber: String,
    val clientName: String,
    val lastActive: Date,
    val isCurrentDevice: Boolean
)
