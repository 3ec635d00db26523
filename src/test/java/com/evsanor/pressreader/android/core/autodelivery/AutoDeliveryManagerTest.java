package com.evsanor.pressreader.android.core.autodelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoDeliveryManagerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Before
    public void start() {
        // The catalog update after the sign-in refreshes the subscriptions once: let it land first.
        app.waitFor(() -> AutoDeliveryManager.subscriptionSubject.getValue() instanceof Resource.Success);
    }

    @Test
    public void subscribeListAndRemove() throws Exception {
        // Weekend Review is paid: the server refuses the order, nothing is kept.
        assertEquals("Failed", subscribe("wkrv"));
        assertNull(AutoDeliveryManager.findSubscription("wkrv", app.service));
        assertFalse(AppContainer.peekInstance().getUserProvider().isAutoDelivery());

        assertNull(subscribe("dled"));
        AutoDeliverySubscription subscription = AutoDeliveryManager.findSubscription("dled", app.service);
        assertNotNull(subscription);
        assertEquals("Daily Ledger", subscription.getTitle());
        // The first subscription turns auto-delivery on.
        assertTrue(AppContainer.peekInstance().getUserProvider().isAutoDelivery());

        assertTrue(AutoDeliveryManager.removeSubscription(subscription, false, true));
        assertTrue(AutoDeliveryManager.refreshSubscriptions().blockingGet().isEmpty());
        assertNull(AutoDeliveryManager.findSubscription("dled", app.service));
        // No subscription left: auto-delivery turns itself off.
        assertFalse(AppContainer.peekInstance().getUserProvider().isAutoDelivery());
    }

    /** As the title screen subscribes: deleteAndRefresh with subscribe = true. Returns the error, or null. */
    private String subscribe(String cid) throws InterruptedException {
        String[] result = new String[2];
        AutoDeliveryManager.deleteAndRefresh(cid, false, true, false, app.service, new AutoDeliveryManager.ResultCallback() {
            @Override
            public void onSuccess() {
                result[0] = "done";
            }

            @Override
            public void onError(String message) {
                result[0] = "done";
                result[1] = message;
            }
        });
        assertTrue(app.waitFor(() -> result[0] != null));
        return result[1];
    }
}
