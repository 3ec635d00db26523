package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: the search screen, opened through the app's navigator as the home feed opens it, finds a title by
 * a word of its name on the server's catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationSearchControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void typedWordFindsTheTitle() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openSearch(app.router(), false);
        app.settle(1000);
        assertFalse(app.texts().contains("Daily Ledger"));

        ((EditText) app.reader.findViewById(com.rani.android.R.id.search_edit_text)).setText("Ledger");
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        assertFalse(app.texts().contains("Courrier du Nord"));
    }
}
