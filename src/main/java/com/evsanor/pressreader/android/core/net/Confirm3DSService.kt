/*
 * Polls the 3-D Secure status of a transaction and maps the status text to a result. A pending
 * status becomes a distinct exception, so the stream fails until the transaction is settled.
 */
package com.evsanor.pressreader.android.core.net

import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.Single
import java.io.IOException

class Confirm3DSService {

    fun pollStatus(requestedService: Service?, transactionId: String?, newCard: Boolean): Single<Resource<Boolean>> {
        // newCard selects the pending-order path and otherwise the card-update path, both ending
        // with the transaction id. A null service falls back to the account default.
        val path = if (newCard) "v1/purchase/pending-order/${transactionId}" else "v1/accounts/current/creditcard/updates/${transactionId}"
        val service = requestedService ?: AppContainer.peekInstance().account.defaultService
        return ApiRequest(service, path)
            .get2()
            .map(::parseStatus)
    }

    private companion object {
        /**
         * Matching ignores case: approved gives Success(true) and declined gives Success(false).
         * Pending throws Pending3DSException, and any other value throws a plain IOException.
         */
        private fun parseStatus(jObject: JsonElement): Resource<Boolean> {
            val statusString = jObject.asJsonObject["status"].asString

            val inProgress = statusString.equals("pending", ignoreCase = true)
            val success = statusString.equals("approved", ignoreCase = true)
            val failure = statusString.equals("declined", ignoreCase = true)

            return when {
                inProgress -> throw Pending3DSException()
                success -> Resource.Success(true)
                failure -> Resource.Success(false)
                else -> throw IOException()
            }
        }
    }

    /**
     * As an IOException subtype, it is also caught by handlers for plain IOException.
     */
    class Pending3DSException : IOException()
}
