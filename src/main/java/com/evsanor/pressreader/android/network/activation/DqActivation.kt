package com.evsanor.pressreader.android.network.activation

/**
 * Detailed information about user activation in DQ service.
 *
 * @property serviceName Activation service name.
 * @property userName Activation user name.
 * @property activationNumber Activation unique activation key.
 * @property serverUrl Activation's service url.
 * @property isValid Indicates whether a service is valid.
 */
data class DqActivation(
    val serviceName: String,
    val userName: String?,
    val activationNumber: String?,
    val serverUrl: String?,
    val isValid: Boolean
)
