package com.evsanor.pressreader.android.servicestate

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.events.ServiceAdded
import com.evsanor.pressreader.android.core.events.ServiceRemoved
import com.evsanor.pressreader.android.core.events.ServiceUserInfoChangedEvent
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.view.model.UserInfo
import g.b.i_2

class ServiceStateTracker {

    /**
     * Read once at construction; afterwards kept current only by the handlers below.
     */
    var service: Service? = AppContainer.peekInstance().account.activeService

    val primaryServiceAdded: i_2<Service?> = RxBus
        .getDefault()
        .observerFor(ServiceAdded::class.java)
        .r(::isPrimaryService)
        .A(::onPrimaryServiceAdded)

    private val serviceRemoved: i_2<Service> = RxBus
        .getDefault()
        .observerFor(ServiceRemoved::class.java)
        .r(::matchesCurrentService)
        .A(::onCurrentServiceRemoved)

    private val userInfoChanged: i_2<UserInfo> = RxBus
        .getDefault()
        .observerFor(ServiceUserInfoChangedEvent::class.java)
        .A(::toUserInfo)

    private fun isPrimaryService(it: ServiceAdded) = it.service.isPrimary

    private fun onPrimaryServiceAdded(it: ServiceAdded): Service? {
        // Updated before returning so the emitted value matches the tracker's state.
        service = it.service
        return service
    }

    /**
     * True only for the tracked service; other services are never matched.
     */
    private fun matchesCurrentService(it: ServiceRemoved): Boolean = it.service == service

    private fun onCurrentServiceRemoved(it: ServiceRemoved): Service {
        // The tracker is cleared, yet the removed service is still returned.
        service = null
        return it.service
    }

    private fun toUserInfo(it: ServiceUserInfoChangedEvent) = it.service.userInfo
}
