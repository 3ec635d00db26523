package com.evsanor.pressreader.android.payment2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * J17 and J19: a paid issue ordered in the reader (as the catalog's issue tap orders it) asks to be
 * paid; its payment options, and the plans they compare, come from the server. A device account buys
 * nothing there. J21: a bundle the user does not have is offered, not shown as included.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Before
    public void openPaymentOptions() throws Exception {
        AppContainer.peekInstance().createArticleController((BaseActivity) app.reader)
                .setCid("wkrv")
                .setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-04"))
                .setService(app.service)
                .start();
        // The issue is not paid for: the app asks to pay; the other choice opens the payment options.
        assertTrue(app.waitFor(() -> prompt() != null));
        ReaderApp.tap(prompt(), "Payment prompt alternative");
        assertTrue(app.waitFor(() -> app.texts().contains("Pay as you go")));
    }

    private static View prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ReaderApp.find(dialog.getWindow().getDecorView(), "Payment prompt alternative") != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    private Controller top() {
        return ReaderApp.topOf(app.firstRouter());
    }

    @Test
    public void aPaidIssueOffersItsPriceAndBundleAsPaymentOptions() {
        assertTrue(top() instanceof PaymentOptionsController);
        assertTrue(app.texts().contains("Weekend Review"));
        assertTrue(app.texts().contains("4.99 GBP"));
        assertTrue(app.texts().contains("Weekend bundle"));
        // The bundle is not the user's.
        assertFalse(app.texts().contains(app.host.getString(StringIds.bundle_product_available)));
    }

    @Test
    public void comparePlansListsTheServersPlans() {
        // The options load no plans of their own: the plans screen loads them.
        app.tap("Compare plans");
        assertTrue(app.waitFor(() -> app.texts().contains("Premium monthly")));
        assertTrue(top() instanceof SubscriptionPlansFragment);
        assertTrue(app.texts().contains("Premium yearly"));

        // Picking a plan closes the plans screen with it, back on the options.
        app.tap("Premium monthly");
        assertTrue(app.waitFor(() -> top() instanceof PaymentOptionsController));
    }
}
