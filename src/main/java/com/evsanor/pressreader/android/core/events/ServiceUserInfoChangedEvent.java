package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.Service;

/**
 * Posted when a service's user info has been reloaded.
 */
public class ServiceUserInfoChangedEvent {
    private final Service service;

    public ServiceUserInfoChangedEvent(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
