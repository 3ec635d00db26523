/*
 * Runs the job queue's resource check to completion, then checks that the log upload URL points at
 * the stub server's port, that every updatable resource category reports itself installed, and
 * that a remote config value has replaced its default.
 */
package com.evsanor.pressreader.android.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base URLs, resource zips and the remote config, refreshed from the service's server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void baseUrlsResourcesAndRemoteConfigComeFromTheServer() throws Exception {
        AppContainer.peekInstance().getJobQueue().checkResources(false).blockingAwait();

        // The URL is also the assertion message, so a failure shows the base it actually got.
        assertTrue(ResourceCategory.uploadLogs.getUploadUrl(), ResourceCategory.uploadLogs.getUploadUrl().startsWith("http://127.0.0.1:" + app.server.port()));
        for (ResourceCategory category : ResourceCategory.registry.values()) {
            if (category.isUpdatable()) {
                assertTrue(category.name + " installed", category.isInstalled());
            }
        }
        // get-config, fetched once the service is ready.
        app.waitFor(() -> AppContainer.peekInstance().getBundleProvider().getInt("HOTSPOT_NOTIFICATION_INTERVAL", 3) != 3);
        // 3 is only the fallback given to getInt; the wait above ends once the config replaces it,
        // and 3600 must be the value that arrived.
        assertEquals(3600, AppContainer.peekInstance().getBundleProvider().getInt("HOTSPOT_NOTIFICATION_INTERVAL", 3));
    }
}
