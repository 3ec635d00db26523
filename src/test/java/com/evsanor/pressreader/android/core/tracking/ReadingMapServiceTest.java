/*
 * Sends a read page through the security provider's sendPages and polls the server's latest read
 * issues until one appears, then makes Robolectric's connectivity shadow report no network and
 * checks that a second page lands in the local reading_map_sta table instead.
 */
package com.evsanor.pressreader.android.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsanor.pressreader.android.core.net.ApiRequest;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Reading statistics: a read page goes to ReadArticles/Add and shows in the account's latest reads; offline it is queued. */
@RunWith(RobolectricTestRunner.class)
public class ReadingMapServiceTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aReadPageIsSentAndCounted() throws Exception {
        AppContainer.peekInstance().getSecurityProvider().sendPages(0, "{\"ArticleId\":\"dled2024050301\"}");
        // A one-element array lets the polling lambda hand out its last response, since a lambda
        // can only capture effectively final locals.
        JsonElement[] reads = new JsonElement[1];
        assertTrue(app.waitFor(() -> {
            reads[0] = new ApiRequest(app.service, "user/getlatestreadissues").get2().blockingGet();
            return reads[0].getAsJsonArray().size() > 0;
        }));
        // The first latest read must belong to dled, the title of the page sent above.
        assertEquals("dled", reads[0].getAsJsonArray().get(0).getAsJsonObject().get("cid").getAsString());

        // Offline, the page is kept in the local queue instead.
        ConnectivityManager connectivity = (ConnectivityManager) app.reader.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow makes a disconnected Wi-Fi network the active one, which is the offline state
        // the second send runs under.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppContainer.peekInstance().getSecurityProvider().sendPages(0, "{\"ArticleId\":\"wkrv2024050401\"}");
        // The count must reach exactly 1 row of type 0, so the page sent while online may not be
        // left in this queue.
        assertTrue(app.waitFor(() -> DatabaseUtils.queryNumEntries(
                AppContainer.peekInstance().getConfigHolder().getDatabase(), "reading_map_sta", "type = 0", null) == 1));
    }
}
