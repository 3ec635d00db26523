package com.evsanor.pressreader.android.deeplinking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController;
import com.evsanor.sdk.MainActivity;
import com.ralnevan.hocalwire.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stub.server.StubServer;

/**
 * Opening an https link (J06): the path is resolved on the server into a command, the command into
 * the screen the reader opens; and a notification's link back into the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {
    private StubServer server;
    private AppDriver driver;
    private Application app;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        driver = new AppDriver();
        driver.start();
        app = RuntimeEnvironment.getApplication();
        AppContainer container = AppContainer.peekInstance();
        String name = container.getSettings().getServiceName();
        container.getAccount().removeService(name, false);
        container.getAuthenticator().registerDevice("http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx", name);
    }

    @After
    public void stop() throws Exception {
        driver.settle(500);
        server.stop();
    }

    private Intent resolve(String link) {
        return AppContainer.peekInstance().getDeeplinkProvider().handleDeepLink(Uri.parse(link)).blockingGet().value;
    }

    @Test
    public void anIssueLinkOpensTheIssueInTheReader() throws Exception {
        Intent intent = resolve("https://app.example/canada/daily-ledger/20240503");
        assertEquals("NewOrderViewController", intent.getStringExtra("forceOpenViewController"));
        assertEquals("dled", intent.getStringExtra("new_order_cid"));
        assertEquals("20240503", intent.getStringExtra("new_order_date"));

        // The reader takes it as PressReader hands it on: its activity, with the link's extras.
        driver.launch(new Intent(app, MainActivity.class).putExtras(intent));
        Controller screen = top(((MainActivity) driver.top()).getSecondRouter());
        assertTrue(screen instanceof PublicationDetailsController);
        assertEquals("dled", screen.getArgs().getString("new_order_cid"));
    }

    @Test
    public void linkPathsBecomeTheirCommands() {
        Intent filtered = resolve("https://app.example/catalog/canada/news");
        assertEquals("LocalStoreViewController", filtered.getStringExtra("forceOpenViewController"));
        assertEquals("ca", filtered.getStringExtra("countrycode"));
        assertEquals("News", filtered.getStringExtra("category"));
        assertArrayEquals(new String[]{"countrycode", "category"}, filtered.getStringArrayExtra("sequence"));

        Intent title = resolve("https://app.example/catalog/daily-ledger");
        assertEquals("NewOrderViewController", title.getStringExtra("forceOpenViewController"));
        assertEquals("dled", title.getStringExtra("new_order_cid"));

        Intent channel = resolve("https://app.example/@reader/42");
        assertEquals("NewsfeedViewController", channel.getStringExtra("forceOpenViewController"));
        assertEquals("Profile", channel.getStringExtra("mode"));
        assertEquals("reader", channel.getStringExtra("profileId"));
        assertEquals("42", channel.getStringExtra("bookmarkId"));

        Intent article = resolve("https://app.example/canada/daily-ledger/20240503/12345");
        assertEquals("TopNews", article.getStringExtra("mode"));
        assertEquals("12345", article.getStringExtra("articleId"));

        // A publication the server does not know opens nothing.
        assertNull(resolve("https://app.example/canada/no-such-paper"));
    }

    @Test
    public void notificationOpensItsScreen() throws Exception {
        AppContainer container = AppContainer.peekInstance();
        Notification notification = container.getCacheProvider().buildNotification(app, null,
                container.getThemeHolder().getViewControllerFactory().getMyLibraryControllerName(),
                "Daily Ledger", "Ready", "com.evsanor.pressreader.android.channel_download").build();

        driver.launch(shadowOf(notification.contentIntent).getSavedIntent());

        assertTrue(top(((MainActivity) driver.top()).getSecondRouter()) instanceof MyLibraryController);
    }

    private static Controller top(Router router) {
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }
}
