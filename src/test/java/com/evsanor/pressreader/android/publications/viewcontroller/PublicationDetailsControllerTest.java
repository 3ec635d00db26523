package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11: a title's details screen, opened through the app's navigator, shows the title from the local
 * catalog with its favourite button, over the screen below, with room for its issues pager.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationDetailsControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void detailsShowTheTitle() {
        openDailyLedger(app);
        assertTrue(app.texts().contains("Daily Ledger"));

        // The page hides the one below it and gives the issues pager its room.
        View page = ReaderApp.topOf(app.router()).getView();
        assertNotNull(page.getBackground());
        View pager = page.findViewById(R.id.view_pager);
        assertTrue(app.waitFor(() -> pager.getHeight() > page.getHeight() / 2));
    }

    /** Opens Daily Ledger's details from the catalog, through the navigator, once they show its favourite button. */
    public static void openDailyLedger(ReaderApp app) {
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        AppContainer.peekInstance().getThemeHolder().openIssueDetails(app.router(), "Daily Ledger", "dled", null,
                app.service.getName(), false, -1);
        assertTrue(app.waitFor(() -> app.texts().contains("Add to favorites")));
    }
}
