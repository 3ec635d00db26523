/*
 * Keeps a single hourly background sync job registered with WorkManager only while the account has
 * a current service, and cancels it otherwise.
 */
package com.evsanor.pressreader.android.core.autodelivery.manager;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.evsanor.pressreader.android.di.AppContainer;

import java.util.concurrent.TimeUnit;

public class AutoDeliverySyncScheduler {

    public static void schedule(Context context) {
        WorkManager manager = WorkManager.getInstance(context);

        if (AppContainer.peekInstance().getAccount().getCurrentService() != null) {
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(DQSyncWorker.class, 1L, TimeUnit.HOURS)
                            .build();
            // REPLACE under the fixed unique name means each call swaps out any existing schedule
            // instead of adding a second periodic job.
            manager.enqueueUniquePeriodicWork("sync_work", ExistingPeriodicWorkPolicy.REPLACE, request);
        } else {
            manager.cancelUniqueWork("sync_work");
        }
    }
}
