/*
 * Wraps a single Service set in the constructor and returned by getService.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.Service;

public class ServiceHolder {

    private Service service;

    public ServiceHolder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
