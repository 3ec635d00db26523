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

import java.util.Collections;

/**
 * J12: "My newspapers" kept by the server and marked in the local catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspaperFavoritesTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    /** The favourite button of a title's details screen adds it on the server. */
    @Test
    public void detailsFavouriteButtonAddsTheTitle() throws Exception {
        PublicationDetailsControllerTest.openDailyLedger(app);

        app.tap("Add to favorites");
        assertTrue(app.waitFor(() -> app.texts().contains("Remove from favorites")));
        // The button turns at once; the server's request follows.
        assertTrue(app.waitFor(() -> Collections.singletonList("dled")
                .equals(new NewspaperFavorites().getFavoriteCids(app.service, null).blockingGet())));
        new NewspaperFavorites().setFavoriteByCid(app.service, "dled", false).blockingAwait();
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
