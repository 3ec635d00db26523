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

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.publications.view.PublicationDetailsView;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsControllerTest;
import com.evsanor.pressreader.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// A tall phone screen: the settings list shows all its rows at once.
@Config(qualifiers = "h1600dp")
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

    /** A refused order still publishes the list: the subscriptions leave the loading state. */
    @Test
    public void aRefusedOrderStillPublishesTheList() throws Exception {
        assertEquals("Failed", subscribe("wkrv"));
        assertTrue(app.waitFor(() -> AutoDeliveryManager.subscriptionSubject.getValue() instanceof Resource.Success));
    }

    /**
     * From the screens: the title page's switch subscribes (the reader stays closed), and the
     * Settings' auto-delivery list shows the title and removes it.
     */
    @Test
    public void theTitlePageSubscribesAndTheListRemoves() {
        PublicationDetailsControllerTest.openDailyLedger(app);
        SwitchCompat[] subscribe = new SwitchCompat[1];
        assertTrue(app.waitFor(() -> (subscribe[0] = subscribeSwitch()) != null));
        subscribe[0].performClick();
        assertTrue(app.waitFor(() -> AutoDeliveryManager.findSubscription("dled", app.service) != null));
        app.settle(1000);
        assertNull("the reader stays closed", app.nextStarted(app.reader));
        assertTrue(subscribe[0].isChecked());
        // The auto-delivery row alone has a switch (not the service row, nor the loading row), and it says what it does.
        assertEquals(Collections.singletonList(14), switchRows());
        assertEquals("Subscribe for automatic delivery", subscribe[0].getText().toString());

        app.tap("More");
        app.settle(300);
        ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Settings");
        assertTrue(app.waitFor(() -> app.texts().contains("Automatic delivery")));
        app.tap("Automatic delivery");
        assertTrue(app.waitFor(() -> app.texts().contains("Daily Ledger")));
        app.tap("Daily Ledger");
        app.settle(300);
        ReaderApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove");
        assertTrue(app.waitFor(() -> app.texts().stream().anyMatch(text -> text.startsWith("No publications are delivered automatically"))
                && AutoDeliveryManager.findSubscription("dled", app.service) == null));
    }

    /** The auto-delivery switch of the title page's issues grid, made and bound by the grid's own adapter. */
    private SwitchCompat subscribeSwitch() {
        PublicationDetailsView details = ReaderApp.find(app.reader.getWindow().getDecorView(), PublicationDetailsView.class);
        RecyclerView grid = details == null ? null : details.findViewById(ViewIds.publications_detailed_items_view);
        RecyclerView.Adapter adapter = grid == null ? null : grid.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || adapter.getItemViewType(0) != 14) return null;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 14);
        adapter.bindViewHolder(holder, 0);
        return holder.itemView.findViewById(ViewIds.subscribeSwitch);
    }

    /** The view types of the title page's grid rows that carry a subscribe switch, made and bound by the grid's own adapter. */
    private List<Integer> switchRows() {
        RecyclerView grid = ReaderApp.find(app.reader.getWindow().getDecorView(), PublicationDetailsView.class).findViewById(ViewIds.publications_detailed_items_view);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            if (type == 4) continue;
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, type);
            adapter.bindViewHolder(holder, i);
            if (holder.itemView.findViewById(ViewIds.subscribeSwitch) != null) rows.add(type);
        }
        return rows;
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
