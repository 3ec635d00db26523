/*
 * Sends reading statistics to the server when the device is online, and otherwise stores them
 * locally through ReadingMapStats. The public entry points, sendPages and sendBatch, check
 * connectivity when called. They then hand the network call or the local insert to the shared
 * TaskExecutor as a CancellableTask instead of doing it on the caller's thread. Batches are
 * checked for content twice: once before queueing and again when the task runs.
 */
package com.evsanor.pressreader.android.core.tracking;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.net.StatisticsSender;
import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch;
import com.evsanor.pressreader.android.core.readingmap.ReadingMapStats;

import java.util.ArrayList;

public class ReadingMapService {
    private final StatisticsSender apiClient;

    ReadingMapService(StatisticsSender apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * This runs on the executor. The time fields are stamped just before serializing, so the
     * payload carries the send time rather than the time the batch was queued.
     */
    private void sendBatchDirect(ReadingBatch batch) {
        if (!batch.hasContent())
            return;
        batch.refreshTimes();
        apiClient.sendStatistics(batch.getViewType(), batch.toJson());
    }

    private void postPages(final int viewType, final String page) {
        TaskExecutor.getShared().execute(pagesTask(viewType, page));
    }

    private void postBatch(final ReadingBatch batch) {
        TaskExecutor.getShared().execute(batchTask(batch));
    }

    private TaskExecutor.CancellableTask pagesTask(final int viewType, final String page) {
        return new TaskExecutor.CancellableTask("ReadingMapService") {
            @Override
            public void run() {
                apiClient.sendStatistics(viewType, page);
            }
        };
    }

    private TaskExecutor.CancellableTask batchTask(final ReadingBatch batch) {
        return new TaskExecutor.CancellableTask("ReadingMapService") {
            @Override
            public void run() {
                sendBatchDirect(batch);
            }
        };
    }

    /**
     * The stored row is the raw page string as given, not wrapped in the device/session payload
     * built for the online path.
     */
    private void reportPages(final int viewType, final String page) {
        ReadingMapStats.insertStat(viewType, page);
    }

    /**
     * Only the bare events array is stored; the payload envelope with time, device and session
     * fields is not built here.
     */
    private void reportBatch(final ReadingBatch batch) {
        ReadingMapStats.insertStat(batch.getViewType(), batch.eventsToJson());
    }

    private void postReportPages(final int viewType, final String page) {
        TaskExecutor.getShared().execute(reportPagesTask(viewType, page));
    }

    private void postReportBatch(final ReadingBatch batch) {
        TaskExecutor.getShared().execute(reportBatchTask(batch));
    }

    private TaskExecutor.CancellableTask reportPagesTask(final int viewType, final String page) {
        return new TaskExecutor.CancellableTask("ReadingMapService") {
            @Override
            public void run() {
                reportPages(viewType, page);
            }
        };
    }

    private TaskExecutor.CancellableTask reportBatchTask(final ReadingBatch batch) {
        return new TaskExecutor.CancellableTask("ReadingMapService") {
            @Override
            public void run() {
                reportBatch(batch);
            }
        };
    }

    // Sends right away when online, otherwise stores the stats locally
    public void sendPages(final int viewType, String page) {
        // Online, the page string is parsed as JSON and wrapped in a fresh batch's payload for the
        // given view type. Parsing happens on the caller's thread before posting.
        // ReadingBatch.ofType throws IllegalArgumentException for types other than 0 to 3, while
        // the offline path accepts any type.
        if (NetworkMonitor.isNetworkConnected()) {
            ReadingBatch batch = ReadingBatch.ofType(viewType);
            batch.refreshTimes();
            postPages(viewType, batch.toPayloadFromStrings(new ArrayList<String>() {{
                add(page);
            }}));
        } else {
            postReportPages(viewType, page);
        }
    }

    /**
     * Called by ViewTimer with cloned batches. A batch with no events, or with any event lacking
     * items, is dropped without being sent or stored.
     */
    void sendBatch(ReadingBatch batch) {
        if (batch.hasContent()) {
            if (NetworkMonitor.isNetworkConnected()) {
                postBatch(batch);
            } else {
                postReportBatch(batch);
            }
        }
    }
}
