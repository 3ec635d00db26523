/*
 * Holds a separate stack of runnables for each id. push adds to it, runAll drains and runs it, and
 * remove discards it unrun.
 */
package com.evsanor.pressreader.android.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class RunnableQueue {

    private final Map<Object, ArrayDeque<Runnable>> queues = new HashMap<>();

    public void push(Object runId, Runnable r) {
        ArrayDeque<Runnable> queue = queues.get(runId);

        if (queue == null) {
            queue = new ArrayDeque<>();
        }

        // push and pop both work at the deque's head, so pushing A then B runs B first; ArrayDeque
        // rejects null.
        queue.push(r);
        queues.put(runId, queue);
    }

    public void remove(Object runId) {
        queues.remove(runId);
    }

    // Runs the queued runnables in reverse order of pushing.
    public void runAll(Object runId) {
        ArrayDeque<Runnable> queue = queues.get(runId);
        if (queue == null) {
            return;
        }

        // The drained deque stays mapped until remove.
        while (!queue.isEmpty()) {
            Runnable r = queue.pop();
            r.run();
        }
    }
}
