/*
 * Base of the queued actions: each subclass constructor sets payload, actionId and service, which
 * the getters here return unchanged.
 */
package com.evsanor.pressreader.android.reading.nativeflow.offline.action;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;

public abstract class OfflineAction {

    protected Service service;
    protected long actionId;
    protected JsonObject payload;

    public abstract String getItemId();
    public abstract String getEndpoint();
    public abstract int getType();

    /**
     * A null payload would throw NullPointerException here.
     */
    public final String toJsonString() {
        return payload.toString();
    }

    public long getActionId() {
        return actionId;
    }

    public Service getService() {
        return service;
    }
}
