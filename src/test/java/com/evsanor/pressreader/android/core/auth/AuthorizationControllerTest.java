package com.evsanor.pressreader.android.core.auth;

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
import com.evsanor.pressreader.android.StringIds;
import org.robolectric.shadows.ShadowDialog;
import android.app.Dialog;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import com.evsanor.pressreader.android.di.AppContainer;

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
 * J04: the SDK's auth client signs the device in at the server the app is configured with.
 * J47: an account already signed in on as many devices as it may have is refused on one more,
 * and the app offers to manage its devices.
 * J48: an account that can sign in to several services is asked which one, and is signed in to
 * the one chosen.
 * J41/J47: a wrong password at the chosen service gets the sign-in failed message.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationControllerTest {
    private static final String USER = "reader@example.org";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * startAuthClient reads only the app's local_server_url, so the server runs on the port that
     * setting names.
     */
    @Test
    public void theAuthClientAuthorizesTheDeviceAtTheConfiguredServer() throws Exception {
        Activity host = startApp();
        String configured = host.getString(com.evsanor.sdk.R.string.local_server_url);
        StubServer local = StubServer.start(android.net.Uri.parse(configured).getPort());
        try {
            com.evsanor.sdk.PressReader reader = com.evsanor.sdk.PressReader.get(host.getApplication());
            reader.startAuthClient();
            waitFor(() -> AppContainer.peekInstance().getAccount().getCurrentService() != null);
            Service device = AppContainer.peekInstance().getAccount().getCurrentService();
            assertTrue(device.isDeviceAccount());
            assertEquals(configured, device.getUrl());
            waitFor(reader::isSignedIn);
        } finally {
            local.stop();
        }
    }

    /** The launcher activity, with no account left from an earlier test (the container is static). */
    static Activity startApp() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity host = Robolectric.buildActivity(com.ralnevan.hocalwire.MainActivity.class).setup().get();
        com.evsanor.pressreader.android.core.ServiceRepository account = AppContainer.peekInstance().getAccount();
        for (Service s : new java.util.ArrayList<>(account.getAllServices())) {
            account.removeService(s.getName(), false);
        }
        com.evsanor.sdk.PressReader.Companion.storeContextReference(new java.lang.ref.WeakReference<>(host));
        return host;
    }

    @Test
    public void aSignInBeyondTheDeviceLimitOffersToManageDevices() throws Exception {
        Activity host = startApp();
        assertTrue(dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));
        String limit = "";
        for (int device = 1; !limit.contains("<error-code>201"); device++) {
            assertTrue(device < 50);
            limit = dq("<request type='universal-register'><service-name>PressReader</service-name><authentication><user-name>"
                    + USER + "</user-name><user-password>secret1</user-password><client-number>" + device
                    + "</client-number></authentication><client-name>Tablet " + device + "</client-name></request>");
        }

        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(host);
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(dqUrl());
        auth.authorizeWithServices(USER, "secret1", "phone");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Activity a = host;
        assertTrue(shown, shown.contains(a.getString(StringIds.device_limit_title)));
        assertTrue(shown, shown.contains(a.getString(StringIds.btn_manage_devices)));
        assertEquals(null, result[0]);
    }

    @Test
    public void anAccountWithSeveralServicesSignsInToTheOneChosen() throws Exception {
        Activity host = startApp();
        assertTrue(dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));
        // Signed in to a second service on another device.
        assertTrue(dq("<request type='universal-register'><service-name>CityLibrary</service-name><authentication><user-name>"
                + USER + "</user-name><user-password>secret1</user-password><client-number>99</client-number>"
                + "</authentication><client-name>Tablet</client-name></request>").contains("<activation-number>"));

        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(host);
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(dqUrl());
        auth.authorizeWithServices(USER, "secret1", "phone");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = chooser.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("CityLibrary".equals(String.valueOf(list.getAdapter().getItem(i)))) position = i;
        }
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(() -> result[0] != null);
        assertEquals("CityLibrary", result[0].getName());
        assertTrue(result[0].isRegisteredUser());
    }

    /**
     * A wrong password at the chosen service's sign-in tells so (code 200) and signs nobody in;
     * the device keeps an account.
     */
    @Test
    public void aWrongPasswordShowsTheSignInFailedMessage() throws Exception {
        Activity host = startApp();
        assertTrue(dq("<request type='register-account'><authentication><email>" + USER
                + "</email><password>secret1</password></authentication></request>").contains("<status>ok"));

        Service[] result = new Service[1];
        AuthorizationController auth = AppContainer.peekInstance().getThemeHolder().createAuthorization(host);
        auth.withResultListener((registered, s) -> result[0] = s);
        auth.setServerUrl(dqUrl());
        auth.authorizeServiceById(USER, "wrong", "phone", "PressReader");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(host.getString(StringIds.error_auth_failed)));
        assertEquals(null, result[0]);
        // With no account left, the device is registered again so that the app goes on working.
        Service device = AppContainer.peekInstance().getAccount().findByName("PressReader");
        assertTrue(device.isDeviceAccount());
        assertEquals(dqUrl(), device.getUrl());
    }

    private static String texts(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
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
