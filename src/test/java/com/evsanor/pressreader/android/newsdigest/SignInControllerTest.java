/*
 * Drives sign-in against the test server that ReaderApp runs. Each test sends the host's "sign-in"
 * command, launches the activity the host started and works the screen by view id. register puts
 * an account on the server first, and openSignIn and signIn open and submit the screen. Outcomes
 * are read from AppContainer's current service, shown dialogs and toasts, and the SDK-mode test
 * restores the option it changes.
 */
package com.evsanor.pressreader.android.newsdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.authorization.email.EmailAuthorization;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.sdk.PressReader;
import com.rani.android.R;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's "sign-in" command (user name, password, server) opens the sign-in screen; its
 * sign-in button signs the user in at that server.
 * The screen's "forgot password" page asks the server to recover a known account's password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInControllerTest {
    /**
     * Each test gets a fresh signed-out app, so a sign-in starts from the device account rather
     * than a registered user.
     */
    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();

    @Test
    public void signsInAKnownUserAndRefusesAWrongPassword() throws Exception {
        register("reader@example.org", "secret1");

        Activity reader = signIn("reader@example.org", "wrong");
        // Sign-in runs asynchronously, so the test polls until a dialog is up instead of checking
        // at once.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        String shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(app.app.getString(StringIds.error_dialog_title)));
        // A refused password leaves no registered user as the current service.
        assertNull(registered(AppContainer.peekInstance().getAccount().getCurrentService()));
        // Dismissing the error and finishing this reader keeps the next attempt's dialog and
        // activity checks from seeing leftovers.
        ShadowDialog.getLatestDialog().dismiss();
        reader.finish();

        signIn("reader@example.org", "secret1");
        // Passes once the current service turns into a registered user; after the wrong password
        // this stayed null.
        assertTrue(app.waitFor(() -> registered(AppContainer.peekInstance().getAccount().getCurrentService()) != null));
        Service service = AppContainer.peekInstance().getAccount().getCurrentService();
        assertEquals("reader@example.org", service.getSubscriberId());
        // The service lives on the server named in the command's "server" parameter.
        assertTrue(service.getUrl().startsWith(app.url("")));
        assertTrue(app.waitFor(() -> PressReader.get(app.app).isSignedIn()));
    }

    @Test
    public void recoversThePasswordOfAKnownAccountOnly() throws Exception {
        register("reader@example.org", "secret1");
        // The device account the app starts with, at this server: recovery goes to the default service.
        AppContainer.peekInstance().getAuthenticator().registerDevice(app.dqUrl(),
                AppContainer.peekInstance().getSettings().getServiceName());

        // Only the user name is passed, because recovery needs no password. forgot_password opens
        // the recovery page and recover sends the request.
        Activity reader = openSignIn(Collections.singletonMap("user-name", "nobody@example.org"));
        reader.findViewById(R.id.forgot_password).performClick();
        reader.findViewById(R.id.recover).performClick();
        // An unknown address gets the generic error dialog, and its text names the address.
        assertTrue(app.waitFor(() -> dialogShows(app.app.getString(R.string.error))));
        String shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains("There is no account for nobody@example.org"));
        ShadowDialog.getLatestDialog().dismiss();
        reader.finish();

        reader = openSignIn(Collections.singletonMap("user-name", "reader@example.org"));
        reader.findViewById(R.id.forgot_password).performClick();
        reader.findViewById(R.id.recover).performClick();
        // A known address gets the recovery dialog instead, with its message formatted around the
        // same address.
        assertTrue(app.waitFor(() -> dialogShows(app.app.getString(R.string.password_recovery_title))));
        shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(app.app.getString(R.string.password_recovery_message, "reader@example.org")));
    }

    /** With SDK mode refusing new accounts, the sign-in screen says so and closes. */
    @Test
    public void signInRefusedBySdkModeSaysSoAndCloses() throws Exception {
        AppConfig.SdkModeOptions sdk = AppContainer.peekInstance().getCoreServices().getSdkModeOptions();
        // The options object is shared app state, so the finally block turns adding accounts back
        // on.
        sdk.setAllowAddAccount(false);
        try {
            PressReader.get(app.app).sendCommand("sign-in", Collections.emptyMap(), null);
            // The host records the started activity rather than launching it, so the test launches
            // it itself.
            assertTrue(app.waitFor(() -> shadowOf(app.host).peekNextStartedActivity() != null));
            Activity reader = app.launch(shadowOf(app.host).getNextStartedActivity());
            app.settle(500);
            assertEquals("SDK does not permit to add account", ShadowToast.getTextOfLatestToast());
            // No sign_in view means the form was never laid out before the screen closed.
            assertNull(reader.findViewById(R.id.sign_in));
        } finally {
            sdk.setAllowAddAccount(true);
        }
    }

    /** The email entry takes an activity result without data, as a cancelled one comes. */
    @Test
    public void theEmailEntryTakesAResultWithoutData() {
        // There is no assertion: the test passes as long as a cancelled result with null data does
        // not throw.
        new EmailAuthorization(app.app).onActivityResult(1, Activity.RESULT_CANCELED, null);
    }

    private static Service registered(Service service) {
        // Null stands both for no current service and for a service that is not a registered user,
        // so callers test one condition.
        return service != null && service.isRegisteredUser() ? service : null;
    }

    /** The command as the host sends it; the reader activity it starts, with the sign-in screen. */
    private Activity signIn(String user, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("user-name", user);
        params.put("password", password);
        params.put("server", app.dqUrl());
        Activity reader = openSignIn(params);
        reader.findViewById(R.id.sign_in).performClick();
        return reader;
    }

    private Activity openSignIn(Map<String, String> params) throws Exception {
        PressReader.get(app.app).sendCommand("sign-in", params, null);
        // Waits for the command to start an activity, launches it, then waits for its sign-in
        // button to appear.
        assertTrue(app.waitFor(() -> shadowOf(app.host).peekNextStartedActivity() != null));
        Activity reader = app.launch(shadowOf(app.host).getNextStartedActivity());
        assertTrue(app.waitFor(() -> reader.findViewById(R.id.sign_in) != null));
        return reader;
    }

    /** A user the server knows: an account registered there. */
    private void register(String email, String password) throws Exception {
        // Sent straight to the server through app.dq, outside the app's screens, so the account
        // exists before any screen opens.
        app.dq("<request type='register-account'><authentication><email>" + email + "</email><password>"
                + password + "</password></authentication></request>");
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns false while no dialog has been shown or the latest one is hidden; only the
        // latest dialog is checked.
        return dialog != null && dialog.isShowing() && texts(dialog).contains(text);
    }

    private static String texts(Dialog dialog) {
        // Joins every text under the dialog's decor view into one string, so contains finds a text
        // in any of its views.
        return ReaderApp.texts(dialog.getWindow().getDecorView()).toString();
    }
}
