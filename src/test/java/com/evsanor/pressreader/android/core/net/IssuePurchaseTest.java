package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ordering one issue (J16/J17) the way IssueOrderHelper does it: get-issues for the order, then the
 * confirmed purchase. The device account owns nothing, so a paid issue asks to be paid and stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private static Date day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
    }

    @Test
    public void aPaidIssueAsksForPaymentAndThePurchaseIsNotTaken() throws Exception {
        GetIssuesResponse order = IssueApi.getIssues("wkrv", day("2024-05-04"), false, app.service, null, false);
        assertEquals("3", order.getMetadata().get("result"));
        assertEquals(java.util.Collections.singletonList("issue_wkrv"), order.getIapProductIds());
        assertEquals(301, order.getBundleProducts().get(0).getProductId());

        MutableRef<String> message = new MutableRef<>();
        DqResponseWithOptional3ds<?> purchase = IssueApi.purchaseIssue("wkrv", day("2024-05-04"), false, message, app.service, false);
        assertEquals(Boolean.FALSE, purchase.getResponse());
        assertFalse(purchase.isPending3ds());
    }

    @Test
    public void aFreeIssueIsDeliveredAndAMissingIssueIsAnError() throws Exception {
        GetIssuesResponse free = IssueApi.getIssues("dled", day("2024-05-03"), false, app.service, null, false);
        assertEquals("0", free.getMetadata().get("result"));
        assertTrue(free.getIapProducts().isEmpty());
        assertEquals(0, free.getBundleProducts().size());

        try {
            IssueApi.getIssues("wkrv", day("2024-05-05"), false, app.service, null, false);
            fail("an issue the server does not have");
        } catch (ResponseException e) {
            assertEquals(410, e.getStatusCode());
        }
    }
}
