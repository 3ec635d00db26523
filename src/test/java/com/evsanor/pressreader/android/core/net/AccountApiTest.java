/*
 * Exercises the account calls of a signed-in user against the test server that ReaderApp runs. The
 * @Before step registers an account and signs in, keeping the resulting Service in a field. The
 * single test then runs three private steps in a fixed order. They share one account, so the
 * password and profile one step leaves behind are what the next step starts from. Each step checks
 * the server's state by asking it again, either through AccountApi reads or through a raw
 * universal-register request sent with app.dq, whose reply is searched for an error-code.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.accounts.settings.view.ChangePasswordView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.auth.AuthorizationControllerTest;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.view.model.UserInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account jobs of a signed-in user (change password, edit profile, news digest
 * opt-in), through the calls their screens make (and the manage-account screen itself), at the
 * server the user signed in to.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * Must be the signed-in account's user name, since signInAnswer signs in with it and expects
     * the changed password to work.
     */
    private static final String USER = "reader@example.org";

    @Rule
    public final ReaderApp app = new ReaderApp().signedOut();
    /**
     * The service the sign-in returned; every AccountApi call here goes through it.
     */
    private Service service;

    @Before
    public void signIn() throws Exception {
        AuthorizationControllerTest.registerAccount(app);
        // Signed in as the sign-in screen does it.
        Service[] result = AuthorizationControllerTest.signIn(app);
        // signIn fills the one-element array asynchronously; waitFor polls until it holds a
        // service, and the setup fails if it never does.
        assertTrue(app.waitFor(() -> result[0] != null));
        service = result[0];
    }

    /**
     * One method: the app keeps its container (and the signed-in service) in statics, which
     * Robolectric does not reset between the methods of a class.
     */
    @Test
    public void aSignedInUserManagesTheAccount() throws Exception {
        // Runs first and leaves the password at secret2 for the steps after it.
        changesThePasswordOnlyWithTheCurrentOne();
        editsTheProfileAndTheNewsDigestChoice();
        setsTheEmailAndPasswordOnTheManageAccountScreen();
    }

    private void changesThePasswordOnlyWithTheCurrentOne() throws Exception {
        // A refused change surfaces from blockingAwait as a RuntimeException; reaching fail means
        // the server took a wrong current password.
        try {
            AccountApi.changePassword(service, "wrong", "secret2").blockingAwait();
            fail("a wrong current password was accepted");
        } catch (RuntimeException expected) {
        }
        AccountApi.changePassword(service, "secret1", "secret2").blockingAwait();
        // Checked by raw sign-ins: the new password must answer without any error-code, and the
        // old one must now be refused with error-code 200.
        assertFalse(signInAnswer("secret2").contains("error-code"));
        assertTrue(signInAnswer("secret1").contains("<error-code>200"));
    }

    private void editsTheProfileAndTheNewsDigestChoice() {
        UserInfo before = AccountApi.getUserInfo(service).blockingGet();
        // The account starts opted in, so the false reading afterwards shows the opt-out took
        // effect.
        assertTrue(before.isNewsDigestEnabled());

        // Keeps the nickname and promotional choice as they were and changes only the first and
        // last names.
        UserInfo edited = new UserInfo(USER, "Ada", "Reader", before.getNickname(), before.isPromotionalEnabled(), true);
        AccountApi.updateUserInfo(service, before, edited).blockingAwait();
        // The read-back below expects promotional mail on and the news digest off after this call.
        AccountApi.updateNotificationFlags(service, true, false).blockingAwait();

        UserInfo after = AccountApi.getUserInfo(service).blockingGet();
        assertEquals("Ada", after.getFirstName());
        assertEquals("Reader", after.getLastName());
        assertTrue(after.isPromotionalEnabled());
        assertFalse(after.isNewsDigestEnabled());
        // The service's own UserInfo is updated as well, not only the server's copy.
        assertEquals("Ada", service.getUserInfo().getFirstName());
    }

    /** An account the server knows no e-mail for: its screen asks for one and for the current password. */
    private void setsTheEmailAndPasswordOnTheManageAccountScreen() throws Exception {
        JsonObject profile = new JsonObject();
        // The empty email is the case under test; it makes the screen offer the email field next
        // to the password fields.
        profile.addProperty("email", "");
        profile.addProperty("lastPasswordChangeDate", "2024-05-01");
        ChangePasswordView screen = new ChangePasswordView(app.host);
        screen.bind(service, new UserInfo(profile, null, null));
        boolean[] done = new boolean[1];
        screen.setListener(new ChangePasswordView.ChangePasswordListener() {
            public void onPasswordChanged() { done[0] = true; }
            public void close() {}
        });
        // The screen must be attached to the host's content for its fields to count as shown,
        // which type asserts before typing.
        app.host.addContentView(screen, new ViewGroup.LayoutParams(-1, -1));
        type(screen, R.id.currentPasswordLayout, "ada@example.org");
        type(screen, R.id.emailLayout, "secret2");
        type(screen, R.id.newPasswordLayout, "secret3");
        type(screen, R.id.confirmPasswordLayout, "secret3");
        screen.findViewById(R.id.submitButton).performClick();

        // The submit completes asynchronously; onPasswordChanged sets the flag that waitFor
        // watches.
        assertTrue(app.waitFor(() -> done[0]));
        assertEquals("ada@example.org", AccountApi.getUserInfo(service).blockingGet().getEmail());
        // A raw sign-in with the new email and the new password must come back without an
        // error-code.
        assertFalse(app.dq("<request type='universal-register'><authentication><user-name>ada@example.org</user-name><user-password>"
                + "secret3</user-password><client-number>7</client-number></authentication></request>").contains("error-code"));
    }

    /**
     * Fails when the field is hidden, so each call also checks that the screen offers that field.
     */
    private static void type(View screen, int field, String text) {
        TextInputLayout layout = screen.findViewById(field);
        assertTrue(layout.isShown());
        layout.getEditText().setText(text);
    }

    /**
     * Sends a raw universal-register request as client 7 and returns the server's XML reply for
     * the caller to search.
     */
    private String signInAnswer(String password) throws Exception {
        return app.dq("<request type='universal-register'><authentication><user-name>" + USER + "</user-name><user-password>"
                + password + "</user-password><client-number>7</client-number></authentication></request>");
    }
}
