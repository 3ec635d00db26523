package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.Service;

/**
 * Posted when a service's settings have been updated.
 */
public class ServiceUpdated {
    private final Service service;

    public ServiceUpdated(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
