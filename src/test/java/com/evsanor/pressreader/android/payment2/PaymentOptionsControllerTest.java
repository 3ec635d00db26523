package com.evsanor.pressreader.android.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment;
import com.evsanor.sdk.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * J17 and J19: a paid issue ordered in the reader (as the catalog's issue tap orders it) asks to be
 * paid; its payment options, and the plans they compare, come from the server. A device account buys
 * nothing there.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsControllerTest {
    private ReaderApp app;

    @Before
    public void openPaymentOptions() throws Exception {
        app = new ReaderApp();
        AppContainer.peekInstance().createArticleController((BaseActivity) app.reader)
                .setCid("wkrv")
                .setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-04"))
                .setService(app.service)
                .start();
        // The issue is not paid for: the app asks to pay; the other choice opens the payment options.
        assertTrue(app.waitFor(() -> prompt() != null));
        click(find(prompt(), "Payment prompt alternative"));
        assertTrue(app.waitFor(() -> app.texts().contains("Pay as you go")));
    }

    @After
    public void stop() {
        app.stop();
    }

    private static View prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), "Payment prompt alternative") != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    public static View find(View root, String text) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        ReaderApp.collect(root, texts);
        if (!texts.contains(text)) return null;
        if (root instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) root).getText()).trim())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private Controller top() {
        Router router = ((MainActivity) app.reader).getFirstRouter();
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    @Test
    public void aPaidIssueOffersItsPriceAndBundleAsPaymentOptions() {
        assertTrue(top() instanceof PaymentOptionsController);
        assertTrue(app.texts().contains("Weekend Review"));
        assertTrue(app.texts().contains("4.99 GBP"));
        assertTrue(app.texts().contains("Weekend bundle"));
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
