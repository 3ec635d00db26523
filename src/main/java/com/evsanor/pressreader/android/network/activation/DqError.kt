package com.evsanor.pressreader.android.network.activation

/**
 * A DQ exchange that failed, with the exception that ended it.
 */
class DqError(val exception: Exception) : ActivationResult()
