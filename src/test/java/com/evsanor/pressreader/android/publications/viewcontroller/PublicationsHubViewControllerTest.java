package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader, opened as the host's native module opens it, shows the catalog hub filled from the
 * stub server's catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationsHubViewControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void hubShowsTheServersTitles() throws Exception {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        assertTrue(app.texts().contains("Courrier du Nord"));
    }
}
