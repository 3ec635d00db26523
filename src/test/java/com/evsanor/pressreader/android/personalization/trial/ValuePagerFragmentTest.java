package com.evsanor.pressreader.android.personalization.trial;

import static org.junit.Assert.assertTrue;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.payment2.PaymentOptionsController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.sdk.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J22: the premium trial's value pages (as the hub's premiumtrial-details link opens them); a device
 * account that tries the trial gets the payment options instead of a trial.
 */
@RunWith(RobolectricTestRunner.class)
public class ValuePagerFragmentTest {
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
    public void tryingTheTrialWithADeviceAccountLeadsToPayment() throws Exception {
        AppContainer.peekInstance().getThemeHolder().pushDefaultHome(app.router());
        assertTrue(app.waitFor(() -> app.texts().contains("Try it free")));
        assertTrue(app.texts().contains("Every paper, every page"));

        app.tap("Try it free");
        Router dialogs = ((MainActivity) app.reader).getFirstRouter();
        assertTrue(app.waitFor(() -> dialogs.getBackstack().get(dialogs.getBackstackSize() - 1).controller()
                instanceof PaymentOptionsController));
        assertTrue(app.waitFor(() -> app.texts().contains("Pay as you go")));
    }
}
