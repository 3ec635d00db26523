package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.auth.AuthorizationController;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.view.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * The account jobs of a signed-in user (J43 change password, J44 edit profile, J46 news digest
 * opt-in), through the calls their screens make, at the server the user signed in to.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    private static final String USER = "reader@example.org";
    private StubServer server;
    private Service service;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        Activity host = startApp();
        assertTrue(dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));
        // Signed in as the sign-in screen does it.
        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(host);
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(dqUrl());
        auth.authorizeWithServices(USER, "secret1", "phone");
        waitFor(() -> result[0] != null);
        service = result[0];
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * One method: the app keeps its container (and the signed-in service) in statics, which
     * Robolectric does not reset between the methods of a class.
     */
    @Test
    public void aSignedInUserManagesTheAccount() throws Exception {
        changesThePasswordOnlyWithTheCurrentOne();
        editsTheProfileAndTheNewsDigestChoice();
    }

    private void changesThePasswordOnlyWithTheCurrentOne() throws Exception {
        try {
            AccountApi.changePassword(service, "wrong", "secret2").blockingAwait();
            fail("a wrong current password was accepted");
        } catch (RuntimeException expected) {
        }
        AccountApi.changePassword(service, "secret1", "secret2").blockingAwait();
        assertFalse(signInAnswer("secret2").contains("error-code"));
        assertTrue(signInAnswer("secret1").contains("<error-code>200"));
    }

    private void editsTheProfileAndTheNewsDigestChoice() {
        UserInfo before = AccountApi.getUserInfo(service).blockingGet();
        assertTrue(before.isNewsDigestEnabled());

        UserInfo edited = new UserInfo(USER, "Ada", "Reader", before.getNickname(), before.isPromotionalEnabled(), true);
        AccountApi.updateUserInfo(service, before, edited).blockingAwait();
        AccountApi.updateNotificationFlags(service, true, false).blockingAwait();

        UserInfo after = AccountApi.getUserInfo(service).blockingGet();
        assertEquals("Ada", after.getFirstName());
        assertEquals("Reader", after.getLastName());
        assertTrue(after.isPromotionalEnabled());
        assertFalse(after.isNewsDigestEnabled());
        assertEquals("Ada", service.getUserInfo().getFirstName());
    }

    /** The launcher activity, with no account left from an earlier test (the container is static). */
    public static Activity startApp() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity host = Robolectric.buildActivity(com.ralnevan.hocalwire.MainActivity.class).setup().get();
        com.evsanor.pressreader.android.core.ServiceRepository account = AppContainer.peekInstance().getAccount();
        for (Service s : new java.util.ArrayList<>(account.getAllServices())) {
            account.removeService(s.getName(), false);
        }
        return host;
    }

    private String signInAnswer(String password) throws Exception {
        return dq("<request type='universal-register'><authentication><user-name>" + USER + "</user-name><user-password>"
                + password + "</user-password><client-number>7</client-number></authentication></request>");
    }

    private String dqUrl() {
        return "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx";
    }

    private String dq(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(dqUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<nd>" + request + "</nd>").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
