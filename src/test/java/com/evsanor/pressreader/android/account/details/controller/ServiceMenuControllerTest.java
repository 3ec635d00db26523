package com.evsanor.pressreader.android.account.details.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.newsdigest.SignInController;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J45: the accounts screen from the nav bar's More menu lists the device account and shows its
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

    /** J45: Accounts asked for again is still one screen; after Sign out the sign-in form takes its place in the tab. */
    @Test
    public void accountsOpensOnceAndSignOutShowsSignInInTheTab() {
        for (int i = 0; i < 2; i++) {
            app.tap("More");
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(app.waitFor(() -> ReaderApp.find(menu, "Accounts") != null));
            ReaderApp.tap(menu, "Accounts");
        }
        assertEquals(1, app.router().getBackstackSize());
        assertTrue(app.waitFor(() -> app.texts().contains("Sign out")));
        app.tap("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof SignInController));
    }
}
