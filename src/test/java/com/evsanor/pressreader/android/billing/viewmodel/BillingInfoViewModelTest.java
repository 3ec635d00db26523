package com.evsanor.pressreader.android.billing.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.accounts.payment.view.EditTextSpinner;
import com.evsanor.pressreader.android.accounts.payment.view.LabeledEditTextLayout;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A card update the server declines (its error 606) shows the server's reason, and the
 * billing screen stays open for the card to be corrected. A card the server takes goes through
 * its 3-D Secure challenge page, whose answer settles the update.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingInfoViewModelTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private Controller top() {
        return ReaderApp.topOf(app.firstRouter());
    }

    private static void type(View form, int id, String text) {
        ((LabeledEditTextLayout) form.findViewById(id)).getTextView().setText(text);
    }

    private static boolean shows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && ReaderApp.find(dialog.getWindow().getDecorView(), text) != null;
    }

    private View openForm() {
        AppContainer.peekInstance().getThemeHolder().startBillingEdit(((MainActivity) app.reader).getFirstRouter(), null, app.service, 2000);
        assertTrue(app.waitFor(() -> top() instanceof BillingInfoFragment));
        return top().getView();
    }

    /** Types a card with the given number and saves it. */
    private void save(View form, String number) {
        type(form, ResIdBlockF.cardHolderName, "Ann Reader");
        type(form, ResIdBlockF.cardNumber, number);
        type(form, ResIdBlockF.cardCvv, "123");
        type(form, ResIdBlockF.addressLine, "1 High Street");
        type(form, ResIdBlockF.city, "Leeds");
        type(form, ResIdBlockF.postalCode, "LS1 1AA");
        ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryYear)).setSelection(1);
        app.tap("Save");
    }

    /** Answers the 3-D Secure challenge page (approve or decline) as the user does on it. */
    private void answerChallenge(String answer) throws Exception {
        assertTrue(app.waitFor(() -> top() instanceof ThreeDsController));
        URL page = new URL(shadowOf((WebView) top().getView().findViewById(ViewIds.webView)).getLastLoadedUrl());
        HttpURLConnection post = (HttpURLConnection) page.openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("answer=" + answer).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    private static boolean showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ReaderApp.find(dialog.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }

    @Test
    public void aDeclinedCardShowsTheServersReasonAndStaysOnTheForm() {
        // A Visa number in shape, but its check digit is wrong: the server declines it.
        save(openForm(), "4111111111111112");

        assertTrue(app.waitFor(() -> shows("The card was declined: check its number, expiry date and security code")));
        assertTrue(top() instanceof BillingInfoFragment);
    }

    /** The form's progress dialog is gone once the challenge page shows, so the page can be used. */
    @Test
    public void theChallengePageIsNotCoveredByTheProgressDialog() {
        save(openForm(), "4111111111111111");
        assertTrue(app.waitFor(() -> top() instanceof ThreeDsController));
        assertFalse(showing("Processing..."));
    }

    /** A declined challenge says the card was declined, and the form keeps what was typed. */
    @Test
    public void aDeclinedChallengeSaysSoOnTheFormAsTyped() throws Exception {
        save(openForm(), "4111111111111111");
        answerChallenge("decline");
        assertTrue(app.waitFor(() -> shows("The card was declined.")));
        assertTrue(top() instanceof BillingInfoFragment);
        assertEquals("Ann Reader", ((LabeledEditTextLayout) top().getView().findViewById(ResIdBlockF.cardHolderName)).getTextView().getText().toString());
    }

    /** An error shown and dismissed does not show again when the form comes back from the challenge. */
    @Test
    public void aDismissedErrorDoesNotShowAgainAfterTheChallenge() throws Exception {
        View form = openForm();
        save(form, "4111111111111112");
        assertTrue(app.waitFor(() -> shows("The card was declined: check its number, expiry date and security code")));
        ShadowDialog.getLatestDialog().dismiss();
        save(form, "4111111111111111");
        answerChallenge("approve");
        assertTrue(app.waitFor(() -> !(top() instanceof BillingInfoFragment) && !(top() instanceof ThreeDsController)));
        app.settle(500);
        assertFalse(showing("The card was declined: check its number, expiry date and security code"));
    }
}
