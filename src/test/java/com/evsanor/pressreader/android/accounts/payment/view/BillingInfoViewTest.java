/*
 * Opens the billing form through the theme holder's startBillingEdit on the main activity's first
 * router. It waits until BillingInfoFragment is the top controller, then reads or fills the form's
 * fields by their ids. The tests cover three things: a stored card shown masked, a save refused
 * for a number of no known type, and the contrast of the expiry popup's rows against the list
 * behind them.
 */
package com.evsanor.pressreader.android.accounts.payment.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.registration.BillingInfoUiData;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The billing form (as the account details' payment button opens it): a stored card is shown
 * masked, with its own expiry; a number of no known card type is refused on the form.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingInfoViewTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private Controller top() {
        // Read again on each call, so a wait sees the controller as soon as it is pushed.
        return ReaderApp.topOf(app.firstRouter());
    }

    private View openBilling(BillingInfoUiData stored) {
        // A null stored value opens the form empty.
        AppContainer.peekInstance().getThemeHolder().startBillingEdit(((MainActivity) app.reader).getFirstRouter(), stored, app.service, 2000);
        // The form's view exists only once the fragment is on top, so it is looked up after this
        // wait.
        assertTrue(app.waitFor(() -> top() instanceof BillingInfoFragment));
        return top().getView();
    }

    private static LabeledEditTextLayout field(View form, int id) {
        return form.findViewById(id);
    }

    @Test
    public void aStoredCardIsShownMaskedWithItsOwnExpiry() {
        // Two years ahead, so the stored expiry is never in the past, whatever day the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        Map<Integer, String> stored = new HashMap<>();
        stored.put(ResIdBlockF.cardHolderName, "Ann Reader");
        stored.put(ResIdBlockF.cardNumber, "4111111111111111");
        stored.put(ResIdBlockF.cardCvv, "123");
        stored.put(ResIdBlockF.expiryMonth, "05");
        stored.put(ResIdBlockF.expiryYear, String.valueOf(year));
        View form = openBilling(new BillingInfoUiData(stored));

        // A 16-digit number keeps its first and last four digits with eight asterisks between; the
        // CVV is fully masked.
        assertEquals("4111********1111", field(form, ResIdBlockF.cardNumber).getTextView().getText().toString());
        assertEquals("***", field(form, ResIdBlockF.cardCvv).getTextView().getText().toString());
        assertEquals("05", ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryMonth)).getSelectedItem());
        // The year spinner's items are integers, while the month's are strings such as "05".
        assertEquals(year, ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryYear)).getSelectedItem());
    }

    @Test
    public void aNumberOfNoKnownCardTypeIsRefusedOnTheForm() {
        View form = openBilling(null);
        field(form, ResIdBlockF.cardHolderName).getTextView().setText("Ann Reader");
        field(form, ResIdBlockF.cardNumber).getTextView().setText("1234567812345678");
        field(form, ResIdBlockF.cardCvv).getTextView().setText("123");
        field(form, ResIdBlockF.addressLine).getTextView().setText("1 High Street");
        field(form, ResIdBlockF.city).getTextView().setText("Leeds");
        // The other fields are filled so the form's other checks have values.
        field(form, ResIdBlockF.postalCode).getTextView().setText("LS1 1AA");
        ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryYear)).setSelection(1);
        app.tap("Save");
        app.settle(500);

        // Still on top means the save did not leave the form.
        assertTrue(top() instanceof BillingInfoFragment);
        assertTrue(app.texts().toString(), app.texts().contains(app.app.getString(AuthStrings.invalidCardNumber)));
    }

    /** The expiry list's rows (drawn white) read on the list's background. */
    @Test
    public void theExpiryListsRowsReadOnTheList() {
        View form = openBilling(null);
        // Clicking the spinner's text view opens its list as a popup window.
        form.findViewById(ResIdBlockF.expiryYear).findViewById(ResIdBlockF.spinnerText).performClick();
        app.settle(300);
        PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
        TextView row = (TextView) ((ListView) popup.getContentView()).getChildAt(0);
        float rowLight = Color.luminance(row.getCurrentTextColor());
        Drawable list = popup.getBackground();
        // The popup background may be a ColorDrawable or a GradientDrawable; its colour is read
        // either way.
        float listLight = Color.luminance(list instanceof ColorDrawable ? ((ColorDrawable) list).getColor()
                : ((GradientDrawable) list).getColor().getDefaultColor());
        // Luminance runs from 0 to 1: a white row at 1.0 on a list at 0.1 differs by 0.9 and
        // passes.
        assertTrue(rowLight + " on " + listLight, Math.abs(rowLight - listLight) > 0.5f);
    }
}
