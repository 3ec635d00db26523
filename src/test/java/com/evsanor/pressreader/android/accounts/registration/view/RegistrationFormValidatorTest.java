/*
 * Drives the create-account screen through one failed and one accepted submission, and checks the
 * outcome both on the form's fields and at the local test server. The test fills the form, clicks
 * create, and reads field errors. It then asks the server directly, through registered, whether an
 * account exists. The two submissions share the same screen and field values, so their order
 * matters: the second click reuses the password and last name typed before the first.
 */
package com.evsanor.pressreader.android.accounts.registration.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.onboarding.AuthViewIds;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.registration.controllers.CreateAccountController;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.sdk.MainActivity;
import com.rani.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The create-account screen checks its form before anything is sent: an e-mail address not in
 * the form of one and an empty required name are marked on their fields; the corrected form
 * registers the account at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFormValidatorTest {
    /**
     * The corrected address; the first attempt's address drops the part after the last dot, which
     * the screen rejects.
     */
    private static final String EMAIL = "ada.form@example.org";
    @Rule
    public final ReaderApp app = new ReaderApp();

    /**
     * Looked up on each call rather than stored, since opening the authorization flow pushes new
     * controllers onto the router.
     */
    private Controller top() {
        return ReaderApp.topOf(app.firstRouter());
    }

    private static EditText field(View screen, int id) {
        return screen.findViewById(id);
    }

    /** Whether the server knows the account: a sign-in with it lists its services instead of failing. */
    private boolean registered(String email) throws Exception {
        // Talks to the test server's own port directly, bypassing the app, so the answer reflects
        // only what the server stored.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app.server.port()
                + "/services/DeliveryQueue.ashx").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The password matches the one typed into the form, so only an account created by the
            // form passes.
            out.write(("<nd><request type='universal-register'><authentication><user-name>" + email
                    + "</user-name><user-password>pass1</user-password><client-number>7</client-number>"
                    + "</authentication></request></nd>").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // Any reply without an error-code element counts as registered.
            return !new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<error-code>");
        }
    }

    @Test
    public void anInvalidEmailOrAnEmptyNameIsNotSentAndTheCorrectedFormIs() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openAuthorization(((MainActivity) app.reader).getFirstRouter(), false, false);
        assertTrue(app.waitFor(() -> top() instanceof CreateAccountController));
        View screen = top().getView();
        field(screen, AuthViewIds.email).setText("ada.form@example");
        field(screen, AuthViewIds.password).setText("pass1");
        field(screen, AuthViewIds.last_name).setText("Reader");
        screen.findViewById(R.id.createAccountButton).performClick();
        // A fixed pause rather than waitFor, because what follows checks that nothing was sent,
        // which has no condition to wait on.
        app.settle(500);

        assertEquals(app.app.getString(AuthStrings.invalidEmail), String.valueOf(field(screen, AuthViewIds.email).getError()));
        assertEquals(app.app.getString(R.string.registration_first_name_required), String.valueOf(field(screen, AuthViewIds.first_name).getError()));
        // The server not knowing the malformed address shows the form stopped before sending.
        assertFalse(registered("ada.form@example"));

        // Password and last name stay as typed before, so registered's password still matches.
        field(screen, AuthViewIds.email).setText(EMAIL);
        field(screen, AuthViewIds.first_name).setText("Ada");
        screen.findViewById(R.id.createAccountButton).performClick();
        assertTrue(app.waitFor(() -> {
            try {
                return registered(EMAIL);
            } catch (Exception e) {
                // Wrapped so an I/O failure fails the test rather than reading as not yet
                // registered.
                throw new AssertionError(e);
            }
        }));
    }
}
