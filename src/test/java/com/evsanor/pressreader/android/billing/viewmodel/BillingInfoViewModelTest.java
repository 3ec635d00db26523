package com.evsanor.pressreader.android.billing.viewmodel;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.accounts.payment.view.EditTextSpinner;
import com.evsanor.pressreader.android.accounts.payment.view.LabeledEditTextLayout;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J19: a card update the server declines (its error 606) shows the server's reason, and the
 * billing screen stays open for the card to be corrected.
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

    @Test
    public void aDeclinedCardShowsTheServersReasonAndStaysOnTheForm() {
        AppContainer.peekInstance().getThemeHolder().startBillingEdit(((MainActivity) app.reader).getFirstRouter(), null, app.service, 2000);
        assertTrue(app.waitFor(() -> top() instanceof BillingInfoFragment));
        View form = top().getView();
        type(form, ResIdBlockF.cardHolderName, "Ann Reader");
        // A Visa number in shape, but its check digit is wrong: the server declines it.
        type(form, ResIdBlockF.cardNumber, "4111111111111112");
        type(form, ResIdBlockF.cardCvv, "123");
        type(form, ResIdBlockF.addressLine, "1 High Street");
        type(form, ResIdBlockF.city, "Leeds");
        type(form, ResIdBlockF.postalCode, "LS1 1AA");
        ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryYear)).setSelection(1);
        app.tap("Save");

        assertTrue(app.waitFor(() -> shows("The card was declined: check its number, expiry date and security code")));
        assertTrue(top() instanceof BillingInfoFragment);
    }
}
