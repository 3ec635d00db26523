/*
 * Wraps a service so equality and hashing use only its activation number, so two services with
 * equal numbers act as one map key.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.Service

class ServiceIdKey(private val service: Service) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ServiceIdKey?) {
            return false
        }
        return service.activationNumber == other.service.activationNumber
    }

    override fun hashCode(): Int {
        return service.activationNumber.hashCode()
    }
}
