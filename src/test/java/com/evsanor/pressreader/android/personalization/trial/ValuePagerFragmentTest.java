package com.evsanor.pressreader.android.personalization.trial;

import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.payment2.PaymentOptionsController;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The premium trial's value pages (as the hub's premiumtrial-details link opens them); a device
 * account that tries the trial gets the payment options instead of a trial.
 */
@RunWith(RobolectricTestRunner.class)
public class ValuePagerFragmentTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void tryingTheTrialWithADeviceAccountLeadsToPayment() throws Exception {
        AppContainer.peekInstance().getThemeHolder().pushDefaultHome(app.router());
        assertTrue(app.waitFor(() -> app.texts().contains("Try it free")));
        assertTrue(app.texts().contains("Every paper, every page"));

        app.tap("Try it free");
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof PaymentOptionsController));
        assertTrue(app.waitFor(() -> app.texts().contains("Pay as you go")));
    }
}
