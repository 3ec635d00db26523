/*
 * Immutable pairing of a Service with a boolean enabled flag, both fixed at construction and
 * exposed through getters.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.Service;

public class ServiceFlag {

    private final Service service;
    private final boolean enabled;

    public ServiceFlag(Service service, boolean enabled) {
        this.service = service;
        this.enabled = enabled;
    }

    public Service getService() {
        return service;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
