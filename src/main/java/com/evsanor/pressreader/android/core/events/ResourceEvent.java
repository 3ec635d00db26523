package com.evsanor.pressreader.android.core.events;

/**
 * Posted for each resource URL added to a service, with the service name.
 */
public class ResourceEvent {
    private final String serviceName;

    public ResourceEvent(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
