package com.evsanor.pressreader.android.core.processing;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

/**
 * Asks the item's service for its library again, on a background task, so that an issue still
 * being prepared on the server comes back ready once it is.
 */
public class ItemProcessor {
    private static final ItemProcessor instance = new ItemProcessor();

    public static ItemProcessor getInstance() {
        return instance;
    }

    public void process(final MyLibraryItem item) {
        final Service service = AppContainer.peekInstance().getAccount().findByName(item.getServiceName());
        if (service == null) {
            return;
        }
        item.setProcessingState(ProcessingState.Processing);
        TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("ItemProcessor process") {
            @Override
            public void run() {
                AppContainer.peekInstance().getLibrary().syncService(service);
                item.setProcessingState(item.isProcessing() ? ProcessingState.Processing : ProcessingState.Done);
            }
        });
    }
}
