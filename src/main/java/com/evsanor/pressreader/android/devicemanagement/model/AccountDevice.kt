/*
 * Parcelable record of an account's device, holding last-active and creation times as Long values.
 */
package com.evsanor.pressreader.android.devicemanagement.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AccountDevice(
    val activationNumber: String,
    val clientNumber: String,
    val clientName: String,
    val lastActiveAt: Long,
    val createdAt: Long
) : Parcelable
