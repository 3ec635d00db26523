package com.evsanor.pressreader.android.core.autodelivery.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import android.app.job.JobScheduler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Library sync on a push: an issue the server delivered (an auto-delivery order) arrives in My Library. */
@RunWith(RobolectricTestRunner.class)
public class DQSyncIntentServiceTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aContentPushSyncsTheDeliveredIssueIntoTheLibrary() throws Exception {
        boolean[] done = new boolean[1];
        AutoDeliveryManager.deleteAndRefresh("dled", false, true, false, app.service, new AutoDeliveryManager.ResultCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
                done[0] = true;
            }
        });
        assertTrue(app.waitFor(() -> done[0]));

        // A push whose flag is not 1 syncs nothing; content-available=1 syncs the library.
        DQSyncIntentService service = Robolectric.buildIntentService(DQSyncIntentService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("content-available", "0"));
        app.settle(2000);
        assertFalse(libraryHasTheIssue());
        service.onHandleIntent(new Intent().putExtra("content-available", "1"));
        assertTrue(app.waitFor(this::libraryHasTheIssue));
    }

    /** The periodic library sync is scheduled from the start (once a service is signed in). */
    @Test
    public void theLibrarySyncIsScheduledAtTheStart() {
        // The app's own context (its container outlives one test's application).
        JobScheduler jobs = AppContainer.peekInstance().getAppContext().getSystemService(JobScheduler.class);
        assertTrue(app.waitFor(() -> jobs.getAllPendingJobs().stream().anyMatch(job -> job.isPeriodic()
                && DQSyncJobService.class.getName().equals(job.getService().getClassName()))));
    }

    private boolean libraryHasTheIssue() {
        for (MyLibraryItem item : AppContainer.peekInstance().getLibrary().getItemsCopy()) {
            if ("dled".equals(item.getCid())) return true;
        }
        return false;
    }
}
