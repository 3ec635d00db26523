package com.evsanor.pressreader.android.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.accounts.payment.view.EditTextSpinner;
import com.evsanor.pressreader.android.accounts.payment.view.LabeledEditTextLayout;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.article.PaymentConfirmationFragment;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.newsdigest.SignInController;
import com.evsanor.pressreader.android.payment.PurchaseActionsKtKt;
import com.evsanor.pressreader.android.payment.PurchaseFlowState;
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.registration.Subscription;
import com.evsanor.pressreader.android.registration.controllers.CreateAccountController;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment;
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A paid issue ordered in the reader (as the catalog's issue tap orders it) asks to be
 * paid; its payment options, and the plans they compare, come from the server. A device account buys
 * nothing there. A bundle the user does not have is offered, not shown as included.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    /** Orders the paid issue: the app asks to pay; the given choice of the prompt opens the payment options. */
    private void openPaymentOptions(String choice) throws Exception {
        AppContainer.peekInstance().createArticleController((BaseActivity) app.reader)
                .setCid("wkrv")
                .setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-04"))
                .setService(app.service)
                .start();
        assertTrue(app.waitFor(() -> prompt() != null));
        ReaderApp.tap(prompt(), choice);
        assertTrue(app.waitFor(() -> app.texts().contains("Pay as you go")));
        assertTrue(top() instanceof PaymentOptionsController);
    }

    /**
     * The buy prompt's positive choice leads on to paying (it ordered again before). Pay as
     * you go on the device account opens the sign-up over the options, which get its result.
     */
    @Test
    public void theBuyPromptLeadsToThePaymentOptions() throws Exception {
        openPaymentOptions("Buy");
        assertTrue(app.texts().contains("4.99 GBP"));

        app.tap("Pay as you go");
        assertTrue(app.waitFor(() -> top() instanceof CreateAccountController));
        Router dialogs = app.firstRouter();
        assertTrue(dialogs.getBackstack().get(dialogs.getBackstackSize() - 2).controller() instanceof PaymentOptionsController);
    }

    private static View prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ReaderApp.find(dialog.getWindow().getDecorView(), "Other options") != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    private Controller top() {
        return ReaderApp.topOf(app.firstRouter());
    }

    @Test
    public void aPaidIssueOffersItsPriceAndBundleAsPaymentOptions() throws Exception {
        openPaymentOptions("Other options");
        assertTrue(app.texts().contains("Weekend Review"));
        assertTrue(app.texts().contains("4.99 GBP"));
        assertTrue(app.texts().contains("Weekend bundle"));
        // The bundle is not the user's.
        assertFalse(app.texts().contains(app.host.getString(StringIds.bundle_product_available)));
    }

    /**
     * The single issue's confirmation, as the pay-as-you-go choice opens it, shows the issue, its
     * price and the payment method; paying there leaves the issue unpaid, saying so.
     */
    @Test
    public void theIssuesPaymentConfirmationShowsItsPriceAndPaymentMethod() throws Exception {
        openPaymentOptions("Other options");
        GetIssuesResponse issue = top().getArgs().getParcelable("get_issues_result");
        PurchaseActionsKtKt.openPaymentConfirmation(new PurchaseFlowState.OpenPaymentConfirmation(
                null, null, null, null, issue.getService(), false, 2000, issue, null), ((BaseController) top()).getActivityRouter());

        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof PaymentConfirmationFragment));
        List<String> shown = app.texts();
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Weekend Review (")));
        assertTrue(shown.toString(), shown.contains("4.99 GBP"));
        assertTrue(shown.toString(), shown.contains(app.app.getString(R.string.add_billing_info)));

        // Paying: the card entered from there (through its 3-D Secure page) is the payment method,
        // with the Buy action; the stand-in takes no payment, so the issue stays unpaid.
        app.tap(app.app.getString(R.string.add_billing_info));
        assertTrue(app.waitFor(() -> ReaderApp.topOf(app.firstRouter()) instanceof BillingInfoFragment));
        View form = top().getView();
        type(form, ResIdBlockF.cardHolderName, "Ann Reader");
        type(form, ResIdBlockF.cardNumber, "4111111111111111");
        type(form, ResIdBlockF.cardCvv, "123");
        type(form, ResIdBlockF.addressLine, "1 High Street");
        type(form, ResIdBlockF.city, "Leeds");
        type(form, ResIdBlockF.postalCode, "LS1 1AA");
        ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryYear)).setSelection(1);
        app.tap("Save");
        assertTrue(app.waitFor(() -> top() instanceof ThreeDsController));
        URL page = new URL(shadowOf((WebView) top().getView().findViewById(ViewIds.webView)).getLastLoadedUrl());
        HttpURLConnection answer = (HttpURLConnection) page.openConnection();
        answer.setDoOutput(true);
        answer.getOutputStream().write("answer=approve".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, answer.getResponseCode());
        assertTrue(app.waitFor(() -> top() instanceof PaymentConfirmationFragment && app.texts().contains("BUY")));
        // The billing form and the 3-D Secure page, closed by the card's approval, are not left behind the confirmation.
        assertFalse(app.texts().contains("Billing information"));
        assertNull(app.reader.findViewById(ViewIds.webView));
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Visa ***1111")));
        app.tap("BUY");
        assertTrue(app.waitFor(() -> shownDialogWith("No payment was taken: this server sells nothing")));
        assertEquals("3", IssueApi.getIssues("wkrv", issue.getDate(), false, app.service, null, false).getMetadata().get("result"));
    }

    private static void type(View form, int id, String text) {
        ((LabeledEditTextLayout) form.findViewById(id)).getTextView().setText(text);
    }

    private static boolean shownDialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ReaderApp.find(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSignInLinkOpensSignIn() throws Exception {
        openPaymentOptions("Other options");
        app.tap("Have an account? Sign in");
        assertTrue(app.waitFor(() -> top() instanceof SignInController));
    }

    /** Compare plans from the trial's payment options (no issue) lists the plans; a plan opens the billing form. */
    @Test
    public void comparePlansFromTheTrialListsThePlans() {
        AppContainer.peekInstance().getThemeHolder().pushDefaultHome(app.router());
        assertTrue(app.waitFor(() -> app.texts().contains("Try it free")));
        app.tap("Try it free");
        assertTrue(app.waitFor(() -> app.texts().contains("Compare plans")));
        app.tap("Compare plans");
        assertTrue(app.waitFor(() -> app.texts().contains("Premium yearly")));
        app.tap("Premium yearly");
        assertTrue(app.waitFor(() -> top() instanceof BillingInfoFragment));
    }

    @Test
    public void comparePlansListsTheServersPlans() throws Exception {
        openPaymentOptions("Other options");
        // The options load no plans of their own: the plans screen loads them.
        app.tap("Compare plans");
        assertTrue(app.waitFor(() -> app.texts().contains("Premium monthly")));
        assertTrue(top() instanceof SubscriptionPlansFragment);
        assertTrue(app.texts().contains("Premium yearly"));
        // Each plan shows its price once, with its period.
        assertEquals(app.texts().toString(), 1, Collections.frequency(app.texts(), "29.99"));
        assertTrue(app.texts().contains("per month"));

        // The picked plan is the one offered for payment.
        app.tap("Premium monthly");
        assertTrue(app.waitFor(() -> top() instanceof BillingInfoFragment));
        assertEquals("premium-1m", ((Subscription) top().getArgs().getParcelable("promo_subscription")).getId());
        assertTrue(app.texts().contains("29.99"));
    }
}
