/*
 * Holds device and build facts that ActivationRequest writes into client-info and authentication
 * XML. deviceUserName and networkOperatorName are not read there.
 */
package com.evsanor.pressreader.android.network.appinfo

data class GeneralAppInfo(
    val codeVersion: String,
    val appVersion: String?,
    val systemManufacturer: String,
    val systemModel: String,
    val affiliation: String,
    val serviceName: String,
    val deviceUserName: String?,
    val networkOperatorName: String,
    val clientNumber: Int
)
