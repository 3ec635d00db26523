package com.evsanor.pressreader.android.core.processing;

/**
 * Where a library item stands while its issue is still being prepared on the server.
 */
public enum ProcessingState {
    Processing,
    Done
}
