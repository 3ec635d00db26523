/*
 * Takes the HotZoneManager from the container, subscribes, waits for the first (HotZone, Boolean)
 * pair it pushes, then checks that pair and the manager's own state.
 */
package com.evsanor.pressreader.android.core.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.util.Pair;

import com.evsanor.pressreader.android.core.hotzone.model.HotZone;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotZoneManagerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    /** This build is the SDK with hot spots off (hotspots_enabled=false): the manager only reports "no zone". */
    @Test
    public void withHotSpotsOffSubscribersGetTheUnsponsoredStateAndNoNotification() throws Exception {
        HotZoneManager manager = AppContainer.peekInstance().getNetworkProvider();
        // One-slot array so the lambda can store the pushed pair; a generic array needs an
        // unchecked creation.
        @SuppressWarnings("unchecked") Pair<HotZone, Boolean>[] seen = new Pair[1];
        manager.subscribe(state -> seen[0] = state);
        // The wait's result is not asserted; if nothing arrives, assertNotNull below fails
        // instead.
        app.waitFor(() -> seen[0] != null);

        assertNotNull(seen[0]);
        assertFalse(seen[0].first.isSponsored());
        assertFalse(seen[0].second);
        // getState agrees with the pushed pair: sponsorship is 0.
        assertEquals(0, manager.getState().sponsorship);
        assertFalse(manager.isHotzoneEnabled());
        // SDK builds never notify, whatever the zone.
        assertFalse(manager.shouldShowNotification("zone-1"));
    }
}
