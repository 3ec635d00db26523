/*
 * Times view events and subtracts paused time, then collects finished events into a batch that
 * goes to ReadingMapService when the batch fills or on flush. startEvent closes the current event
 * before taking the next one. Durations are measured from startTime, which only the constructor
 * and resetStartTime set. Pause state is reset after each finished event.
 */
package com.evsanor.pressreader.android.core.tracking;

import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch;
import com.evsanor.pressreader.android.core.tracking.model.ViewEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ViewTimer {
    private final ReadingMapService sender;
    private ReadingBatch batch;
    private ViewEvent event;
    private long startTime;
    private long pauseStart;
    private long pausedTime;

    public ViewTimer(ReadingBatch batch, ReadingMapService sender) {
        this.batch = batch;
        this.sender = sender;
        startTime = System.currentTimeMillis();
    }

    /**
     * A pause that is still open counts up to now. Example: startTime 10000, pause at 12000,
     * finish at 15000 with no resume gives elapsed 5000, pausedTime 3000 and readingDuration 2000.
     * Nothing happens when no event is open.
     */
    private void finishEvent() {
        final ViewEvent event = this.event;
        if (event != null) {
            long now = System.currentTimeMillis();
            long elapsed = Math.max(now - startTime, 0);
            if (pauseStart > 0) {
                pausedTime += Math.max(now - pauseStart, 0);
            }

            event.setTimestamp(startTime);
            event.setStartTime(ReadingBatch.createDateFormat().format(startTime));
            event.setDuration(elapsed);
            // Time spent paused does not count as reading
            event.setReadingDuration(elapsed - pausedTime);

            // A clone is sent so the live batch can be cleared at once while the executor task
            // works on its own queue. The event objects themselves are shared between the two.
            if (batch.addEvent(event)) {
                sender.sendBatch(batch.clone());
                batch.clearEvents();
            }
            this.event = null;
            pauseStart = 0;
            pausedTime = 0;
        }
    }

    /**
     * Sends whatever events remain, even fewer than the 30 that trigger a send in finishEvent.
     */
    public void flush() {
        finishEvent();
        ConcurrentLinkedQueue<ViewEvent> events = batch.getEvents();
        if (!events.isEmpty()) {
            sender.sendBatch(batch.clone());
            batch.clearEvents();
        }
    }

    public ViewEvent getEvent() {
        return event;
    }

    public void setActive(boolean active) {
        if (active)
            resume();
        else
            pause();
    }

    public void startEvent(ViewEvent event) {
        finishEvent();
        this.event = event;
    }

    /**
     * Calling pause again before resume moves pauseStart forward.
     */
    public void pause() {
        pauseStart = System.currentTimeMillis();
    }

    public void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Does nothing unless a pause is open.
     */
    public void resume() {
        if (pauseStart > 0) {
            pausedTime += Math.max(System.currentTimeMillis() - pauseStart, 0);
            pauseStart = 0;
        }
    }
}
