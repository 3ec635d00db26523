/*
 * The base type for tracked views. ViewTimer sets its start time (epoch and formatted), total
 * duration and reading duration when the event finishes. Subclasses serialize these fields and
 * report whether they carry items. timestamp is stored but neither subclass writes it.
 */
package com.evsanor.pressreader.android.core.tracking.model;

import com.google.gson.JsonElement;

public abstract class ViewEvent {
    protected long timestamp;
    protected String startTime;
    protected long duration;
    protected long readingDuration;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setReadingDuration(long readingDuration) {
        this.readingDuration = readingDuration;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract JsonElement toJson();

    public abstract boolean hasItems();
}
