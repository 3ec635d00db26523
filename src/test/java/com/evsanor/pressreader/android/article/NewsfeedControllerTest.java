package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.PublicationItem;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J27: the nav bar's Home opens the newsfeed, which lists the server's top news. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void homeOpensTheTopNewsOfTheServer() throws Exception {
        List<Article> articles = app.openHomeFeed();

        assertEquals(NewsfeedController.class, ReaderApp.topOf(app.router()).getClass());
        assertTrue(app.texts().contains("Top news"));
        assertEquals(7, articles.size());
        assertEquals("dled2024050301", articles.get(0).getTitle());
    }

    /** J38: a profile's link opens its channel: the profile's header, then its posts. */
    @Test
    public void aProfileShowsItsHeaderThenItsPosts() {
        View channel = openProfile("ledger-press");
        assertFalse(app.feedArticles(channel).isEmpty());
        assertTrue(ReaderApp.items(channel).get(0) instanceof PublicationItem);
    }

    /** A profile the server does not know: the list says that loading failed. */
    @Test
    public void anUnknownProfileSaysLoadingFailed() {
        openProfile("nobody-known");
        assertTrue(app.waitFor(() -> "Loading failed.".equals(ShadowToast.getTextOfLatestToast())));
    }

    private View openProfile(String profileId) {
        Intent link = AppContainer.peekInstance().getDeeplinkProvider()
                .handleDeepLink(Uri.parse("https://app.example/@" + profileId)).blockingGet().value;
        return app.launch(new Intent(app.app, MainActivity.class).putExtras(link)).getWindow().getDecorView();
    }
}
