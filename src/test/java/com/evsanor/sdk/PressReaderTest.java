package com.evsanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.article.PageMediaItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.sdk.navigation.NavigationBarController;
import com.evsanor.sdk.navigation.SdkNavigation;
import com.ralnevan.hocalwire.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.server.StubServer;

/**
 * The SDK as the host uses it (initialize, send a command, observe state), from the
 * program's start (AppDriver) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PressReaderTest {
    private StubServer server;
    private AppDriver driver;
    private Application app;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        driver = new AppDriver();
        driver.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        driver.settle(500);
        server.stop();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx";
    }

    /** A device account on this server (the container outlives one test: an earlier one goes first). */
    private void signIn() throws Exception {
        AppContainer container = AppContainer.peekInstance();
        String name = container.getSettings().getServiceName();
        container.getAccount().removeService(name, false);
        container.getAuthenticator().registerDevice(serverUrl(), name);
    }

    @Test
    public void theHostStartInitializesTheSdk() {
        PressReader reader = PressReader.get(app);
        assertSame(reader, PressReader.get(app));
        AppContainer container = AppContainer.peekInstance();
        assertTrue(container.getThemeHolder() instanceof SdkNavigation);
        assertTrue(container.getThemeManager() instanceof NavigationBarController);
        // Screens opened from outside (notifications, commands) come back to the reader's activity.
        assertEquals(MainActivity.class.getName(), container.getThemeHolder().getIntent().getComponent().getClassName());
    }

    @Test
    public void aCommandOpensItsScreenInTheReader() throws Exception {
        signIn();
        // PressReader is static and outlives one Robolectric test, so the lifecycle callbacks that
        // keep its launch context sit on the Application of the first test that started it: hand it
        // the resumed reader as they do.
        PressReader.Companion.storeContextReference(new WeakReference<>(driver.top()));
        Map<String, String> params = new HashMap<>();
        params.put("cid", "dled");
        params.put("date", "20240503");
        List<Object> results = new ArrayList<>();
        PressReader.get(app).sendCommand("open", params, error -> results.add(error == null ? "done" : error));

        assertTrue(driver.settleUntil(() -> !results.isEmpty() && topController() instanceof PublicationDetailsController, 10000));
        assertEquals(Collections.singletonList("done"), results);
        Controller details = topController();
        assertEquals("dled", details.getArgs().getString("new_order_cid"));
        assertEquals("20240503", details.getArgs().getString("new_order_date"));
    }

    /** An order for a date gets the issue of that date (not the latest one). */
    @Test
    public void anOrderForADateGetsThatDate() throws Exception {
        signIn();
        PressReader.Companion.storeContextReference(new WeakReference<>(driver.top()));
        Map<String, String> params = new HashMap<>();
        params.put("cid", "dled");
        params.put("date", "20240502");
        PressReader.get(app).sendCommand("order", params, error -> { });

        Date may2 = new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240502");
        assertTrue(driver.settleUntil(() -> AppContainer.peekInstance().getLibrary().findByCidAndDate("dled", may2) != null, 20000));
        assertNull(AppContainer.peekInstance().getLibrary().findByCidAndDate("dled", new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240503")));
    }

    /** The command news_feed?articleId= shows that article, not the feed's first one. */
    @Test
    public void aNewsFeedCommandShowsTheAskedArticle() throws Exception {
        signIn();
        PressReader.Companion.storeContextReference(new WeakReference<>(driver.top()));
        Map<String, String> params = new HashMap<>();
        params.put("articleId", "100002");
        PressReader.get(app).sendCommand("news_feed", params, error -> { });

        // The article screen shows the asked article (the feed's first one is another).
        assertTrue(driver.settleUntil(() -> {
            ArticlesView shown = ReaderApp.find(driver.top().getWindow().getDecorView(), ArticlesView.class);
            return shown != null && ReaderApp.texts(shown).contains("Library extends evening hours for exam season");
        }, 20000));
    }

    @Test
    public void signingInAndOutShowsInTheSdkState() throws Exception {
        PressReader reader = PressReader.get(app);
        AppContainer container = AppContainer.peekInstance();
        container.getAccount().removeService(container.getSettings().getServiceName(), false);
        assertTrue(driver.settleUntil(() -> !reader.isSignedIn(), 5000));

        signIn();
        assertTrue(driver.settleUntil(reader::isSignedIn, 5000));

        container.getAccount().removeService(container.getSettings().getServiceName(), false);
        assertTrue(driver.settleUntil(() -> !reader.isSignedIn(), 5000));
    }

    /** A host's tracker gets the reader's optional events too (a video's start, the account text's tap). */
    @Test
    public void aHostTrackerGetsTheOptionalEvents() {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        TrackerDispatcher dispatcher = AppContainer.peekInstance().getPermissionsAdapter();
        dispatcher.addTracker((AnalyticsTracker) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AnalyticsTracker.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));

        dispatcher.trackPageAction(PageMediaItem.MediaType2.video, "firstStart", "20240503", "dled", "1");
        dispatcher.onAccountTextClicked();
        assertTrue(events.toString(), events.contains("trackPageAction") && events.contains("onAccountTextClicked"));
    }

    private Controller topController() {
        Activity top = driver.top();
        return top instanceof MainActivity ? ReaderApp.topOf(((MainActivity) top).getSecondRouter()) : null;
    }
}
