package com.evsanor.pressreader.android.publications.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.publications.model.HubItem;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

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

    /**
     * The hub's hot spot banner asks for the location while it can still be asked (never asked, or
     * refused once), and not once it is refused for good (it was the other way round).
     */
    @Test
    public void theHotSpotBannerShowsWhileTheLocationCanBeAsked() {
        assertEquals(Collections.singletonList(HubItem.GiftBanner.INSTANCE), HubItem.buildBannerList(false, true, null, null, null));
        assertEquals(Collections.emptyList(), HubItem.buildBannerList(false, false, null, null, null));
    }

    /** Offline, a title whose issue is downloaded opens from the hub (it showed "no connection"). */
    @Test
    public void offlineADownloadedTitleOpensFromTheHub() throws Exception {
        OpenNewspaperHelperTest.openIssue(app, "dled");
        assertTrue(app.waitFor(() -> AppContainer.peekInstance().getLibrary().getItemsCopy().stream().anyMatch(MyLibraryItem::isDownloaded)));
        shadowOf(app.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        app.tap("Daily Ledger");
        assertTrue("the reader opens", app.waitFor(() -> {
            Intent next = app.nextStarted(app.reader);
            return next != null && next.getComponent() != null && NewspaperView.class.getName().equals(next.getComponent().getClassName());
        }));
    }
}
