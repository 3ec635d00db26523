/*
 * Drives the subscription and bundle calls against the ReaderApp rule's stub server and checks
 * that each purchase path ends refused and leaves nothing active. Rx results are collected with
 * TestObserver and drained through the private await helper, which keeps the Robolectric main
 * looper running while it waits. fetchSubscriptionStatus and purchaseBundleForCid return their
 * results directly, so they are called without the helper.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.catalog.bundles.BundleResponse;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;

/**
 * Subscriptions and bundles of a device account (confirm, bundles, account status):
 * the server takes no payment, so a confirmed purchase is refused and nothing becomes active.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPurchaseTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    /** Runs the main looper while the request goes on in the background. */
    private static <T> TestObserver<T> await(TestObserver<T> observer) throws InterruptedException {
        // The wait is capped at 20 seconds, so a stuck request ends the loop instead of hanging;
        // the observer is then returned as it is, and the caller's assertions report the failure.
        long deadline = System.currentTimeMillis() + 20_000;
        // Each pass waits at most 50 ms for a terminal event, then idles the main looper so
        // anything posted there runs; a result delivered through the main looper would not be
        // processed while this thread only blocked.
        while (!observer.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return observer;
    }

    @Test
    public void aConfirmedPlanIsRefusedAndTheAccountStaysUnsubscribed() throws Exception {
        TestObserver<Void> change = await(SubscriptionApi.changeSubscription(app.app, app.service, "premium-1m", null).test());
        // The refusal is matched by its message prefix only, so any text after PaymentRequired
        // passes.
        change.assertError(e -> e.getMessage().startsWith("PaymentRequired"));

        // Status is read back after the refused change; every flag false and an empty product list
        // show that no partial subscription was left behind.
        IssueAccessState status = SubscriptionApi.fetchSubscriptionStatus(app.service);
        assertFalse(status.getSubscribed());
        assertFalse(status.getHasAccess());
        assertFalse(status.isAvailable());
        assertEquals(0, status.getActiveProducts().size());
    }

    @Test
    public void aBundleIsPricedButNotSoldAndThereIsNoneToCancel() throws Exception {
        // The date is parsed with a fixed pattern and the US locale, so the result does not depend
        // on the machine's default locale.
        BundleResponse purchase = BundleService.purchaseBundleForCid(app.service, 301, "wkrv",
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-04"));
        assertFalse(purchase.isSuccess());
        assertTrue(purchase.getMessage().startsWith("PaymentRequired"));

        // values().get(0) is the one emitted list of active bundles; it must be empty because the
        // purchase above was refused.
        assertEquals(0, await(BundleService.getActiveUserBundles(app.service).test()).values().get(0).size());
        // Any error type passes: cancelling a bundle that was never sold only has to fail.
        await(BundleService.cancelBundle(app.service, 301).test()).assertError(Throwable.class);
    }
}
