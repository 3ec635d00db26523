package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J09: the reader, opened as the host's native module opens it, shows the catalog hub filled from the
 * stub server's catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationsHubViewControllerTest {

    @Test
    public void hubShowsTheServersTitles() throws Exception {
        ReaderApp app = new ReaderApp();
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        assertTrue(app.texts().contains("Courrier du Nord"));
        app.stop();
    }
}
