/*
 * Tracks which Service is current by listening for events on the shared RxBus. It starts from the
 * account's current service. A ServiceHolder event whose service is isPressDisplay replaces the
 * current service, and a ServiceFlag event for the current service clears it to null. These
 * updates run inside map, so they happen only while primaryServiceAdded or serviceRemoved has a
 * subscriber.
 */
package com.evsanor.pressreader.android.servicestate

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.events.ServiceHolder
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServiceUserInfoChangedEvent
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.view.model.UserInfo
import io.reactivex.Flowable

class ServiceStateTracker {

    var service: Service? = AppContainer.peekInstance().account.currentService

    val primaryServiceAdded: Flowable<Service?> = RxBus
        .getInstance()
        .ofType(ServiceHolder::class.java)
        .filter(::isPrimaryService)
        .map(::onPrimaryServiceAdded)

    private val serviceRemoved: Flowable<Service> = RxBus
        .getInstance()
        .ofType(ServiceFlag::class.java)
        .filter(::matchesCurrentService)
        .map(::onCurrentServiceRemoved)

    private val userInfoChanged: Flowable<UserInfo> = RxBus
        .getInstance()
        .ofType(ServiceUserInfoChangedEvent::class.java)
        .map(::toUserInfo)

    private fun isPrimaryService(event: ServiceHolder) = event.service.isPressDisplay

    private fun onPrimaryServiceAdded(event: ServiceHolder): Service? {
        service = event.service
        return service
    }

    /**
     * Compared with ==, so once service is cleared to null, no ServiceFlag event matches until a
     * new primary service is set.
     */
    private fun matchesCurrentService(event: ServiceFlag): Boolean = event.service == service

    /**
     * Returns the removed service rather than the new null value, so subscribers learn which
     * service left.
     */
    private fun onCurrentServiceRemoved(event: ServiceFlag): Service {
        service = null
        return event.service
    }

    private fun toUserInfo(event: ServiceUserInfoChangedEvent) = event.service.userInfo
}
