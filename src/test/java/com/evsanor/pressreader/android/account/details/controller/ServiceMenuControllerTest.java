package com.evsanor.pressreader.android.account.details.controller;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.evsanor.pressreader.android.payment2.PaymentOptionsControllerTest;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.After;
import org.junit.Before;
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
    private ReaderApp app;

    @Before
    public void start() throws Exception {
        app = new ReaderApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void accountsShowTheDeviceAccountAndItsDetails() {
        app.tap("More");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(app.waitFor(() -> PaymentOptionsControllerTest.find(menu.getWindow().getDecorView(), "Accounts") != null));
        PaymentOptionsControllerTest.click(PaymentOptionsControllerTest.find(menu.getWindow().getDecorView(), "Accounts"));
        assertTrue(app.waitFor(() -> app.texts().contains("Manage device account")));
        assertTrue(app.texts().contains(app.service.getName()));
        assertTrue(app.texts().contains("Sign out"));
    }
}
