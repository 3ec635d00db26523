package com.evsanor.pressreader.android.account.details.controller;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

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
}
