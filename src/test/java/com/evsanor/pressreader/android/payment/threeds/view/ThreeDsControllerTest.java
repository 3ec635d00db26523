package com.evsanor.pressreader.android.payment.threeds.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.bluelinelabs.conductor.Controller;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.accounts.payment.view.EditTextSpinner;
import com.evsanor.pressreader.android.accounts.payment.view.LabeledEditTextLayout;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.net.Confirm3DSService;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A card entered in the billing info (as the account details' payment button opens it) is
 * taken through its 3-D Secure challenge: the server answers the update as pending, the app shows
 * the server's challenge page and polls the update; once the page is answered the billing screen
 * closes, and the server holds the update as approved.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeDsControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private Controller top() {
        return ReaderApp.topOf(app.firstRouter());
    }

    private static void type(View form, int id, String text) {
        ((LabeledEditTextLayout) form.findViewById(id)).getTextView().setText(text);
    }

    /** The user's part on the challenge page: load it, or post its form. */
    private static String open(String url, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aNewCardIsConfirmedOnTheChallengePage() throws Exception {
        AppContainer.peekInstance().getThemeHolder().startBillingEdit(app.firstRouter(), null, app.service, 2000);
        assertTrue(app.waitFor(() -> top() instanceof BillingInfoFragment));
        View form = top().getView();
        type(form, ResIdBlockF.cardHolderName, "Ann Reader");
        type(form, ResIdBlockF.cardNumber, "4111111111111111");
        type(form, ResIdBlockF.cardCvv, "123");
        type(form, ResIdBlockF.addressLine, "1 High Street");
        type(form, ResIdBlockF.city, "Leeds");
        type(form, ResIdBlockF.postalCode, "LS1 1AA");
        // Next year, as picked from the expiry year list (the first entry is this year).
        ((EditTextSpinner<?>) form.findViewById(ResIdBlockF.expiryYear)).setSelection(1);
        app.tap("Save");

        assertTrue(app.waitFor(() -> top() instanceof ThreeDsController));
        String update = top().getArgs().getString("confirm3dsOrderId");
        String page = shadowOf((WebView) top().getView().findViewById(ViewIds.webView)).getLastLoadedUrl();
        assertTrue(open(page, null).contains("Visa ending in 1111"));
        // The user answers the page (the WebView here loads nothing): the app's poll sees the answer.
        open(page, "answer=approve");
        assertTrue(app.waitFor(() -> !(top() instanceof ThreeDsController) && !(top() instanceof BillingInfoFragment)));
        Resource<Boolean> status = new Confirm3DSService().pollStatus(app.service, update, false).blockingGet();
        assertEquals(Boolean.TRUE, ((Resource.Success<Boolean>) status).getData());
    }
}
