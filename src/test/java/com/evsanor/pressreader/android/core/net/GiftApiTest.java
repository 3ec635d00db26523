package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.sdk.PressReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import stub.server.StubServer;

/**
 * J07: a command carrying a gift token grants the access it stands for (here the gift campaign's
 * issue, which otherwise asks to be paid); a token the server cannot verify grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftApiTest {
    private StubServer server;
    private Service service;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        Activity host = AccountApiTest.startApp();
        PressReader.Companion.storeContextReference(new java.lang.ref.WeakReference<>(host));
        // A device account activated on this server: the default service keeps the server's URL.
        service = AppContainer.peekInstance().getAuthenticator().registerDevice(
                "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx",
                AppContainer.peekInstance().getSettings().getServiceName());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aGiftTokenGrantsItsIssueAndAnUnknownOneNothing() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-04");
        assertEquals("3", IssueApi.getIssues("wkrv", date, false, service, null, false).getMetadata().get("result"));

        send("forged");
        assertEquals("3", IssueApi.getIssues("wkrv", date, false, service, null, false).getMetadata().get("result"));

        send("7001");
        assertEquals("0", IssueApi.getIssues("wkrv", date, false, service, null, false).getMetadata().get("result"));
    }

    /** The host's command with a token, as PressReader.sendCommand takes it; waits for its answer. */
    private void send(String token) throws InterruptedException {
        boolean[] answered = new boolean[1];
        Throwable[] error = new Throwable[1];
        PressReader.get(AppContainer.peekInstance().getAppContext() instanceof android.app.Application
                        ? (android.app.Application) AppContainer.peekInstance().getAppContext()
                        : (android.app.Application) AppContainer.peekInstance().getAppContext().getApplicationContext())
                .sendCommand("gift", Collections.singletonMap("token", token), e -> {
                    error[0] = e;
                    answered[0] = true;
                });
        long end = System.currentTimeMillis() + 15000;
        while (!answered[0]) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(null, error[0]);
    }
}
