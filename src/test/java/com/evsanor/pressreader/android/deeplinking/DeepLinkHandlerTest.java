/*
 * Resolves https links through the container's deep link provider against the ReaderApp rule's
 * server and checks the screen and extras each Intent carries. For one issue link it also launches
 * MainActivity with those extras and inspects the top controller of its second router. The
 * notification test builds a download notification through the cache provider and launches the
 * activity from the intent saved in its content PendingIntent, so the same router check covers
 * that path.
 */
package com.evsanor.pressreader.android.deeplinking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opening an https link: the path is resolved on the server into a command, the command into
 * the screen the reader opens; and a notification's link back into the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private Intent resolve(String link) {
        return AppContainer.peekInstance().getDeeplinkProvider().handleDeepLink(Uri.parse(link)).blockingGet().value;
    }

    @Test
    public void anIssueLinkOpensTheIssueInTheReader() throws Exception {
        Intent intent = resolve("https://app.example/canada/daily-ledger/20240503");
        // Screen names are literal strings here, so they must match the names the factory hands
        // out for the order, store and newsfeed screens.
        assertEquals("NewOrderViewController", intent.getStringExtra("forceOpenViewController"));
        assertEquals("dled", intent.getStringExtra("new_order_cid"));
        assertEquals("20240503", intent.getStringExtra("new_order_date"));

        // The reader takes it as PressReader hands it on: its activity, with the link's extras.
        MainActivity reader = (MainActivity) app.launch(new Intent(app.app, MainActivity.class).putExtras(intent));
        // The issue's details screen must be on top of the second router and still hold
        // new_order_cid in its arguments.
        Controller screen = ReaderApp.topOf(reader.getSecondRouter());
        assertTrue(screen instanceof PublicationDetailsController);
        assertEquals("dled", screen.getArgs().getString("new_order_cid"));
    }

    @Test
    public void linkPathsBecomeTheirCommands() {
        Intent filtered = resolve("https://app.example/catalog/canada/news");
        assertEquals("LocalStoreViewController", filtered.getStringExtra("forceOpenViewController"));
        // The path segment canada must come back as the code ca, and news as the category News.
        assertEquals("ca", filtered.getStringExtra("countrycode"));
        assertEquals("News", filtered.getStringExtra("category"));
        // sequence lists the filter keys in the order of the link's segments.
        assertArrayEquals(new String[]{"countrycode", "category"}, filtered.getStringArrayExtra("sequence"));

        Intent title = resolve("https://app.example/catalog/daily-ledger");
        assertEquals("NewOrderViewController", title.getStringExtra("forceOpenViewController"));
        assertEquals("dled", title.getStringExtra("new_order_cid"));

        // A first segment starting with @ is a profile: the name without @ becomes profileId and
        // the next segment bookmarkId.
        Intent channel = resolve("https://app.example/@reader/42");
        assertEquals("NewsfeedViewController", channel.getStringExtra("forceOpenViewController"));
        assertEquals("Profile", channel.getStringExtra("mode"));
        assertEquals("reader", channel.getStringExtra("profileId"));
        assertEquals("42", channel.getStringExtra("bookmarkId"));

        // A segment after the date turns the issue link into an article link, opened in TopNews
        // mode with that segment as articleId.
        Intent article = resolve("https://app.example/canada/daily-ledger/20240503/12345");
        assertEquals("TopNews", article.getStringExtra("mode"));
        assertEquals("12345", article.getStringExtra("articleId"));

        // A publication the server does not know opens nothing.
        assertNull(resolve("https://app.example/canada/no-such-paper"));
    }

    @Test
    public void notificationOpensItsScreen() throws Exception {
        AppContainer container = AppContainer.peekInstance();
        // The notification targets the library screen by its factory name and is posted on the
        // download channel.
        Notification notification = container.getCacheProvider().buildNotification(app.app, null,
                container.getThemeHolder().getViewControllerFactory().getMyLibraryControllerName(),
                "Daily Ledger", "Ready", "com.evsanor.pressreader.android.channel_download").build();

        // getSavedIntent reads back the intent wrapped in the content PendingIntent, so launching
        // it shows what tapping the notification would open.
        MainActivity reader = (MainActivity) app.launch(shadowOf(notification.contentIntent).getSavedIntent());

        assertTrue(ReaderApp.topOf(reader.getSecondRouter()) instanceof MyLibraryController);
    }
}
