/*
 * Checks how IssueApi orders and buys single issues on ReaderApp's test server, which has a paid
 * issue, a free one, and a day with no issue. getIssues answers with a result code in its metadata
 * plus the in-app and bundle products on offer. purchaseIssue reports whether the charge was
 * taken. One test signs in a registered buyer through the authenticator in place of the device's
 * service. It then drives the article controller to the purchase prompt and payment screen, and
 * afterwards removes that service again.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ordering one issue the way IssueOrderHelper does it: get-issues for the order, then the
 * confirmed purchase. The device account owns nothing, so a paid issue asks to be paid and stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    /**
     * Parses a yyyy-MM-dd day with a fixed US locale, so the result does not depend on the
     * machine's locale.
     */
    private static Date day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
    }

    @Test
    public void aPaidIssueAsksForPaymentAndThePurchaseIsNotTaken() throws Exception {
        GetIssuesResponse order = IssueApi.getIssues("wkrv", day("2024-05-04"), false, app.service, null, false);
        // Result 3 is the unpaid state of the paid issue; the free issue below gets 0.
        assertEquals("3", order.getMetadata().get("result"));
        assertEquals(java.util.Collections.singletonList("issue_wkrv"), order.getIapProductIds());
        assertEquals(301, order.getBundleProducts().get(0).getProductId());

        MutableRef<String> message = new MutableRef<>();
        // message is a MutableRef the call can fill with the server's text. A FALSE response with
        // no pending 3-D Secure step means nothing was charged.
        DqResponseWithOptional3ds<?> purchase = IssueApi.purchaseIssue("wkrv", day("2024-05-04"), false, message, app.service, false);
        assertEquals(Boolean.FALSE, purchase.getResponse());
        assertFalse(purchase.isPending3ds());
    }

    /**
     * A registered account's order of a paid issue asks the server for it (get-issues)
     * and offers its purchase, where it ended in "Purchase unavailable"; the charge is refused.
     */
    @Test
    public void aRegisteredUsersOrderOffersThePurchaseAndStaysUnpaid() throws Exception {
        // A raw register-account creates the buyer's account before it signs in.
        app.dq("<request type='register-account'><authentication><email>buyer@example.org</email>"
                + "<password>secret1</password></authentication></request>");
        AppContainer container = AppContainer.peekInstance();
        String name = container.getSettings().getServiceName();
        // The device's service is removed first so the buyer's sign-in can take its place under
        // the same service name.
        container.getAccount().removeService(name, false);
        Service buyer = container.getAuthenticator().registerUniversal(app.dqUrl(), name, "buyer@example.org", "secret1",
                "", null, null, null, null);
        try {
            assertTrue(buyer.isRegisteredUser());
            // Opening the issue through the article controller should raise the dialog with a Buy
            // button.
            container.createArticleController((BaseActivity) app.reader)
                    .setCid("wkrv").setDate(day("2024-05-04")).setService(buyer).start();
            View[] prompt = new View[1];
            // The assignment inside the lambda keeps the found dialog view for the tap that
            // follows.
            assertTrue(app.waitFor(() -> (prompt[0] = shownDialogWith("Buy")) != null));
            ReaderApp.tap(prompt[0], "Buy");
            // The payment screen must offer the pay-as-you-go option with its price.
            assertTrue(app.waitFor(() -> app.texts().contains("Pay as you go") && app.texts().contains("4.99 GBP")));

            MutableRef<String> message = new MutableRef<>();
            // The buyer's charge is refused as well.
            assertEquals(Boolean.FALSE, IssueApi.purchaseIssue("wkrv", day("2024-05-04"), false, message, buyer, false).getResponse());
        } finally {
            // The next test signs the device in anew.
            container.getAccount().removeService(name, false);
        }
    }

    /**
     * Scans the dialogs Robolectric recorded as shown and skips closed ones. It returns the decor
     * view of the first dialog containing the text, or null, which keeps waitFor polling.
     */
    private static View shownDialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ReaderApp.find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    @Test
    public void aFreeIssueIsDeliveredAndAMissingIssueIsAnError() throws Exception {
        GetIssuesResponse free = IssueApi.getIssues("dled", day("2024-05-03"), false, app.service, null, false);
        assertEquals("0", free.getMetadata().get("result"));
        // A free issue offers neither in-app nor bundle products.
        assertTrue(free.getIapProducts().isEmpty());
        assertEquals(0, free.getBundleProducts().size());

        try {
            // A day without a wkrv issue makes getIssues throw a ResponseException with status 410
            // rather than return a result code.
            IssueApi.getIssues("wkrv", day("2024-05-05"), false, app.service, null, false);
            fail("an issue the server does not have");
        } catch (ResponseException e) {
            assertEquals(410, e.getStatusCode());
        }
    }
}
