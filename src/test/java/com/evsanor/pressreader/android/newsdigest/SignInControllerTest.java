package com.evsanor.pressreader.android.newsdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.sdk.PressReader;
import com.rani.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * J40: the host's "sign-in" command (user name, password, server) opens the sign-in screen; its
 * sign-in button signs the user in at that server.
 * J42: the screen's "forgot password" page asks the server to recover a known account's password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInControllerTest {
    private StubServer server;
    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host = Robolectric.buildActivity(com.ralnevan.hocalwire.MainActivity.class).setup().get();
        // The container and PressReader are static: no account from an earlier test, and commands
        // start their activities from this host (as the SDK's storeContextReference lets a host say).
        for (Service s : new java.util.ArrayList<>(AppContainer.peekInstance().getAccount().getAllServices())) {
            AppContainer.peekInstance().getAccount().removeService(s.getName(), false);
        }
        PressReader.Companion.storeContextReference(new java.lang.ref.WeakReference<>(host));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInAKnownUserAndRefusesAWrongPassword() throws Exception {
        register("reader@example.org", "secret1");

        Activity reader = signIn("reader@example.org", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(app.getString(StringIds.error_dialog_title)));
        assertNull(registered(AppContainer.peekInstance().getAccount().getCurrentService()));
        ShadowDialog.getLatestDialog().dismiss();
        reader.finish();

        signIn("reader@example.org", "secret1");
        waitFor(() -> registered(AppContainer.peekInstance().getAccount().getCurrentService()) != null);
        Service service = AppContainer.peekInstance().getAccount().getCurrentService();
        assertEquals("reader@example.org", service.getSubscriberId());
        assertTrue(service.getUrl().startsWith(url("")));
        waitFor(() -> PressReader.get(app).isSignedIn());
    }

    @Test
    public void recoversThePasswordOfAKnownAccountOnly() throws Exception {
        register("reader@example.org", "secret1");
        // The device account the app starts with, at this server: recovery goes to the default service.
        AppContainer.peekInstance().getAuthenticator().registerDevice(url("/services/DeliveryQueue.ashx"),
                AppContainer.peekInstance().getSettings().getServiceName());

        Activity reader = openSignIn(Collections.singletonMap("user-name", "nobody@example.org"));
        reader.findViewById(R.id.forgot_password).performClick();
        reader.findViewById(R.id.recover).performClick();
        waitFor(() -> dialogShows(app.getString(R.string.error)));
        String shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains("There is no account for nobody@example.org"));
        ShadowDialog.getLatestDialog().dismiss();
        reader.finish();

        reader = openSignIn(Collections.singletonMap("user-name", "reader@example.org"));
        reader.findViewById(R.id.forgot_password).performClick();
        reader.findViewById(R.id.recover).performClick();
        waitFor(() -> dialogShows(app.getString(R.string.password_recovery_title)));
        shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(app.getString(R.string.password_recovery_message, "reader@example.org")));
    }

    private static Service registered(Service service) {
        return service != null && service.isRegisteredUser() ? service : null;
    }

    /** The command as the host sends it; the reader activity it starts, with the sign-in screen. */
    private Activity signIn(String user, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("user-name", user);
        params.put("password", password);
        params.put("server", url("/services/DeliveryQueue.ashx"));
        Activity reader = openSignIn(params);
        reader.findViewById(R.id.sign_in).performClick();
        return reader;
    }

    private Activity openSignIn(Map<String, String> params) throws Exception {
        PressReader.get(app).sendCommand("sign-in", params, null);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity reader = Robolectric.buildActivity(com.evsanor.sdk.MainActivity.class, intent).setup().get();
        waitFor(() -> reader.findViewById(R.id.sign_in) != null);
        return reader;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /** A user the server knows: an account registered there. */
    private void register(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url("/services/DeliveryQueue.ashx")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<nd><request type='register-account'><authentication><email>" + email + "</email><password>"
                    + password + "</password></authentication></request></nd>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog).contains(text);
    }

    private static String texts(Dialog dialog) {
        StringBuilder s = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void collect(android.view.View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), s);
            }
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
