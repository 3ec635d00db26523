/*
 * Uses the same activation-number equality as ServiceIdKey, but instances of the two classes never
 * equal each other, since each checks its own type.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.Service

class ServiceIdWrapper(private val service: Service) {
    override fun equals(obj: Any?): Boolean {
        return if (obj == null || obj !is ServiceIdWrapper) {
            false
        } else service.activationNumber == obj.service.activationNumber
    }

    override fun hashCode(): Int {
        return service.activationNumber.hashCode()
    }
}
