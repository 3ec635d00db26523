/*
 * Memberless event that SyncManager posts on RxBus when comment syncing finishes.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers;

public final class SyncFinishedEvent {
}
