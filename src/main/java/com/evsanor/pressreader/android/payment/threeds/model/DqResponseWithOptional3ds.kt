/*
 * Carries a payment response together with the 3-D Secure details needed to confirm it. toBundle
 * writes only the service name, URL, order id and purchase flag under confirm3ds keys; response
 * and isPending3ds are left out, and null strings are stored as null.
 */
package com.evsanor.pressreader.android.payment.threeds.model

import android.os.Bundle

data class DqResponseWithOptional3ds<T>(val response: T?,
                                        val isPending3ds: Boolean,
                                        val serviceName3ds: String?,
                                        val url3ds: String?,
                                        val orderId: String?,
                                        val isPurchase: Boolean) {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("confirm3dsServiceName", serviceName3ds)
        bundle.putString("confirm3dsUrl", url3ds)
        bundle.putString("confirm3dsOrderId", orderId)
        bundle.putBoolean("confirm3dsIsPurchase", isPurchase)

        return bundle
    }
}
