package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsControllerTest;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stub.server.StubServer;

/**
 * "My newspapers" kept by the server and marked in the local catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspaperFavoritesTest {
    static {
        // A new connection for each request, so that a stopped server fails the next one (a kept
        // connection would still reach the stopped server's thread).
        System.setProperty("http.keepAlive", "false");
    }

    @Rule
    public final ReaderApp app = new ReaderApp();

    /** The favourite button of a title's details screen adds it on the server. */
    @Test
    public void detailsFavouriteButtonAddsTheTitle() throws Exception {
        PublicationDetailsControllerTest.openDailyLedger(app);

        app.tap("Add to favorites");
        assertTrue(app.waitFor(() -> app.texts().contains("Remove from favorites")));
        // Once the server has it, a snackbar says so.
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger added to favorites")));
        // The button turns at once; the server's request follows.
        assertTrue(app.waitFor(() -> Collections.singletonList("dled")
                .equals(new NewspaperFavorites().getFavoriteCids(app.service, null).blockingGet())));
        new NewspaperFavorites().setFavoriteByCid(app.service, "dled", false).blockingAwait();
    }

    /** With the server down, the change fails: an error says so and the button stays as it was. */
    @Test
    public void aFailedChangeSaysSo() throws Exception {
        PublicationDetailsControllerTest.openDailyLedger(app);
        int port = app.server.port();
        app.server.stop();
        try {
            app.tap("Add to favorites");
            assertTrue(app.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                    && ReaderApp.texts(dialog.getWindow().getDecorView()).contains("Your favorites could not be updated."))));
            assertTrue(app.texts().contains("Add to favorites"));
        } finally {
            // The shared server's port serves again, with a fresh state: the device signs up there
            // anew in the next test (its account and tickets on the stopped server go).
            StubServer.start(port);
            PoolHolder.clear();
            AppContainer.peekInstance().getAccount().removeService(app.service.getName(), false);
        }
    }

    /** Removing undoes both the local mark and the server's entry. */
    @Test
    public void addedThenRemovedLeavesNoFavourite() throws Exception {
        NewspaperDao dao = AppContainer.peekInstance().getCatalogMetaProvider();
        assertTrue(app.waitFor(() -> dao.findByCid(app.service, "dled") != null));
        NewspaperFavorites favorites = new NewspaperFavorites();

        favorites.setFavoriteByCid(app.service, "dled", true).blockingAwait();
        assertTrue(dao.findByCid(app.service, "dled").isFavorite());
        favorites.setFavoriteByCid(app.service, "dled", false).blockingAwait();
        assertFalse(dao.findByCid(app.service, "dled").isFavorite());
        assertEquals(Collections.emptyList(), favorites.getFavoriteCids(app.service, null).blockingGet());
    }
}
