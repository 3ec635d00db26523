/*
 * Exercises the gift cover two ways under Robolectric. The first test sends the SDK's campaign
 * command and polls until a MainActivity has a CoverController on top of its second router. It
 * then checks the cover's text and waits until the promo block reports the gift claimed with one
 * claim fewer. The second test pushes a CoverController built from arguments straight onto the
 * test app's router, then checks that the Read button in its view is enabled.
 */
package com.evsanor.pressreader.android.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.bluelinelabs.conductor.RouterTransaction;
import com.evsanor.pressreader.android.core.net.GiftApi;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.sdk.MainActivity;
import com.evsanor.sdk.PressReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The host's campaign command shows the gift's cover, and the gift is claimed from it. */
@RunWith(RobolectricTestRunner.class)
public class CoverControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theCampaignCommandShowsTheCoverAndTheGiftIsClaimed() throws Exception {
        // The count is read before the command so the last assertion can expect exactly one claim
        // fewer; blockingGet makes the read synchronous.
        int remaining = GiftApi.getPromoBlock("7001").blockingGet().remainingClaims;
        PressReader.get(app.app).sendCommand("campaign", Collections.singletonMap("id", "7001"), null);

        // A one-slot array lets the lambda hand back the activity it found, since a lambda can
        // only capture effectively final locals.
        Activity[] shown = new Activity[1];
        assertTrue(app.waitFor(() -> (shown[0] = app.follow()) instanceof MainActivity
                && ReaderApp.topOf(((MainActivity) shown[0]).getSecondRouter()) instanceof CoverController));
        // The joined texts of the whole window also serve as the failure message, so a missing
        // line shows what was on screen.
        String texts = ReaderApp.texts(shown[0].getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("Follow Review House and read this issue as our gift"));
        // The claim lands after the cover appears, so it is polled rather than checked once.
        assertTrue(app.waitFor(() -> GiftApi.getPromoBlock("7001").blockingGet().claimed));
        assertEquals(remaining - 1, GiftApi.getPromoBlock("7001").blockingGet().remainingClaims);
    }

    /** Once the gift is shown, its Read button can be tapped (it stayed disabled). */
    @Test
    public void theShownGiftsReadButtonIsEnabled() {
        Bundle args = new Bundle();
        args.putString("id", "7001");
        // The cover is built from arguments alone, with the same "id" key and value the campaign
        // command sends.
        CoverController cover = new CoverController(args);
        app.router().pushController(RouterTransaction.with(cover));

        assertTrue(app.waitFor(() -> cover.getView() != null
                && ReaderApp.find(cover.getView(), "Follow Review House and read this issue as our gift") != null));
        // getView is non-null here, because the wait above passes only once the view exists.
        assertTrue(cover.getView().findViewById(com.rani.android.R.id.readButton).isEnabled());
    }
}
