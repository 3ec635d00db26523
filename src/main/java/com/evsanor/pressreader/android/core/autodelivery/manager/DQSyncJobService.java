/*
 * Job-scheduler entry point that syncs the library when a current service exists and otherwise
 * defers to AutoDeliverySyncScheduler.
 */
package com.evsanor.pressreader.android.core.autodelivery.manager;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

@Deprecated
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DQSyncJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the container up front, since onStartJob reads it through peekInstance.
        AppContainer.getInstance(getApplicationContext());
        Logger.info("DQSyncJobService","Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("DQSyncJobService","Service destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug("DQSyncJobService", "onStartJob");
        if (AppContainer.peekInstance().getAccount().getCurrentService() != null) {
            AppContainer.peekInstance().getLibrary().syncAllReactive(true);
        } else {
            // With no current service, the scheduler cancels the periodic sync work.
            AutoDeliverySyncScheduler.schedule(getApplicationContext());
        }
        // Reports the job finished right away, with no reschedule requested.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
