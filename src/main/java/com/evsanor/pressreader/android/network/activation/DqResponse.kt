package com.evsanor.pressreader.android.network.activation

/**
 * The outcome of one DQ exchange: ActivationSuccess with the response element, or DqError with
 * what went wrong.
 */
class DqResponse(val response: ActivationResult)
