package com.evsanor.pressreader.android.account.details.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.newsdigest.SignInController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.rani.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

/**
 * The accounts screen from the nav bar's More menu lists the device account and shows its
 * details.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMenuControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void accountsShowTheDeviceAccountAndItsDetails() {
        app.tap("More");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(app.waitFor(() -> ReaderApp.find(menu.getWindow().getDecorView(), "Accounts") != null));
        ReaderApp.tap(menu.getWindow().getDecorView(), "Accounts");
        assertTrue(app.waitFor(() -> app.texts().contains("Manage this device")));
        assertTrue(app.texts().contains(app.service.getName()));
        assertTrue(app.texts().contains("Sign out"));
    }

    /** Accounts asked for again is still one screen; after Sign out the sign-in form takes its place in the tab. */
    @Test
    public void accountsOpensOnceAndSignOutShowsSignInInTheTab() {
        for (int i = 0; i < 2; i++) {
            app.tap("More");
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(app.waitFor(() -> ReaderApp.find(menu, "Accounts") != null));
            ReaderApp.tap(menu, "Accounts");
        }
        assertEquals(1, app.router().getBackstackSize());
        signOut();
    }

    /** Signed in on the form that Sign out showed, the tab is back on the accounts screen, with the account. */
    @Test
    public void signingInAfterSignOutShowsTheAccount() throws Exception {
        // The form signs in at the app's own server (productive_server_url): one runs on its port, with the account.
        String configured = app.host.getString(StringIds.productive_server_url);
        StubServer local = StubServer.start(Uri.parse(configured).getPort());
        try {
            HttpURLConnection register = (HttpURLConnection) new URL(configured).openConnection();
            register.setDoOutput(true);
            register.getOutputStream().write(("<nd><request type='register-account'><authentication><email>ada@example.org"
                    + "</email><password>secret1</password></authentication></request></nd>").getBytes(StandardCharsets.UTF_8));
            assertTrue(new String(register.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<status>ok"));
            app.tap("More");
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(app.waitFor(() -> ReaderApp.find(menu, "Accounts") != null));
            ReaderApp.tap(menu, "Accounts");
            signOut();
            ((EditText) app.reader.findViewById(R.id.email)).setText("ada@example.org");
            ((EditText) app.reader.findViewById(R.id.password)).setText("secret1");
            app.reader.findViewById(R.id.sign_in).performClick();
            assertTrue(app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof ServiceMenuController
                    && app.texts().contains("ada@example.org")));
        } finally {
            local.stop();
        }
    }

    /** Sign out > OK on the accounts screen: the sign-in form shows in the tab. */
    private void signOut() {
        assertTrue(app.waitFor(() -> app.texts().contains("Sign out")));
        app.tap("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof SignInController));
    }
}
